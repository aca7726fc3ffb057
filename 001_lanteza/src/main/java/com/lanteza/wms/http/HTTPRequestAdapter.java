/*
 * Sends a request message to the HTTP providers registered on its host port. One request and
 * response wrapper pair is built and offered to those providers in list order.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.HostPort;

import java.util.Iterator;
import java.util.List;

public class HTTPRequestAdapter
{
	
	public static void service(RtmpRequestMessage requestMessage,RtmpResponseMessage responseMessage)
	{
		IHTTPProvider httpProvider = null;
		HTTPRequest httpRequest = null;
		HTTPResponse httpResponse = null;
		HostPort hostPort = requestMessage.getHostPort();
		
		// With no host port or no provider list, nothing is done and the response is left as it
		// was.
		List<IHTTPProvider> httpProviders = (hostPort == null) ? null : hostPort.getHttpProviders();
		if(httpProviders != null)
		{
			httpRequest = new HTTPRequest(requestMessage);
			httpResponse = new HTTPResponse(responseMessage);
			String path = requestMessage.getPath();

			// run the request providers
			for(Iterator<IHTTPProvider> iter = httpProviders.iterator();iter.hasNext();)
			{
				try
				{
					httpProvider = iter.next();
					if(httpProvider == null)
						continue;
					
					boolean canDo = true;
					// Providers of the second interface can decline by path; any other provider
					// always accepts.
					if(httpProvider instanceof IHTTPProvider2)
						canDo = ((IHTTPProvider2)httpProvider).canHandle(path);
					if(!canDo)
						continue;
					
					httpProvider.onHTTPRequest(requestMessage.getVHost(), httpRequest, httpResponse);
					
					
					// The first provider that returns without throwing ends the loop; if a
					// provider throws, the error is logged and the next matching provider gets the
					// same request and response, which may already be partly written.
					break;

				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPRequestAdapter.class).error(Base64.insert("",4)+e.toString());
		            e.printStackTrace();
				}
			}

		}
	}

}
