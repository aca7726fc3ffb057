/*
 * Decides which request URIs this HTTP provider serves, and strips the matched prefix or suffix
 * from the request path, using filters compiled from a delimited filter string. It also delegates
 * HTTP authentication to a handler chosen at bind time. setRequestFilters must run before init,
 * because filters are compiled only there. onBind must run before doHTTPAuthentication, or every
 * request is allowed through.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class HTTProvider2Base implements IHTTPProvider2
{
	/**
	 * setProperties merges into this map rather than replacing it, so keys from earlier calls stay
	 * unless they are overwritten.
	 */
	protected WMSProperties properties = new WMSProperties();

	/**
	 * canHandle and getPath both stop at the first matching filter, so the order in which filters
	 * were compiled decides which affix gets stripped.
	 */
	protected List<QuickFilter> filters = new ArrayList<QuickFilter>();

	protected String requestFilters = "";

	protected IAuthenticate authenticateHandler = null;
	/**
	 * Set only by onBind, and only when the factory returns an IAuthenticateHTTPProvider; while it
	 * is null, doHTTPAuthentication returns true.
	 */
	protected IAuthenticateHTTPProvider authenticateHTTPProviderHandler = null;

	/**
	 * Passed to AuthenticationFactory in onBind, so a setAuthenticationMethod call takes effect
	 * only if it is made before binding.
	 */
	protected String authenticationMethod = "";

    public HTTProvider2Base()
    {
    	authenticationMethod = Base64.insert("", (int)29*(int)47);

    	
    }

    /**
     * Each call appends newly compiled filters to the existing list, so calling it again adds the
     * same filters a second time.
     */
    public void init()
    {
    	compileFilters();
   }
	
	
	/**
	 * Splits the filter string, trims each piece and skips blank pieces; every remaining piece
	 * becomes one QuickFilter. A null filter string leaves the list unchanged.
	 */
	private final void compileFilters()
	{
	
		if (requestFilters != null)
		{
			String afilters[] = requestFilters.split(FileChunk.split((int)37*(int)27, ""));
			
			for(int i=0;i<afilters.length;i++)
			{
				String filter = afilters[i].trim();
				if (filter.length() > 0)	// skip empty strings
					filters.add(new QuickFilter(filter));
			}
		}
			
	}

	/**
	 * Returns true as soon as any filter matches the cut URI, and false when the filter list is
	 * empty.
	 */
	public boolean canHandle(String uri)
	{
		boolean match = false;
		
		// cut the uri at the separator before matching

		int queryIndex = uri.indexOf("");
		if (queryIndex >= 0)
			uri = uri.substring(0, queryIndex);

		Iterator<QuickFilter> iterator = filters.iterator();
		while(iterator.hasNext())
		{
			QuickFilter filter = iterator.next();
			if (filter.matches(uri))
			{
				match = true;
				break;
			}
		}
			
		return match;
	}

	/**
	 * The path comes from a request header, and a missing header becomes an empty path. With
	 * doHandle set, only the first matching filter strips its affix; for example, a starts-with
	 * filter with affix "abc" turns "abcdef" into "def".
	 */
	public String getPath(IHTTPRequest req, boolean doHandle)
	{
		String path = req.getHeader(Base64.insert("", (int)48-(int)5));
		if (path == null)
			path = "";
		
		if (doHandle)
		{
			Iterator<QuickFilter> iterator = filters.iterator();
			while(iterator.hasNext())
			{
				QuickFilter filter = iterator.next();
				if (filter.matches(path))
				{
					path = filter.stripAffix(path);
					break;
				}
			}
		}
		return path;
	}
	
	public void setRequestFilters (String filters)
	{
		this.requestFilters = filters;
	}
	
	public String getRequestFilters() {
		return this.requestFilters;
	}
	
	public void setProperties(WMSProperties wmsProperties)
	{
		properties.putAll(wmsProperties);
	}
	
	/**
	 * A new handler is created on each bind; if it is not an HTTP-provider handler, the field
	 * keeps whatever value it had before.
	 */
	public void onBind(IVHost vhost, HostPort hostPort)
	{
		IAuthenticate handler = AuthenticationFactory.createInstance(vhost, authenticationMethod);
		
		if (handler instanceof IAuthenticateHTTPProvider)
			authenticateHTTPProviderHandler = (IAuthenticateHTTPProvider)handler;
	}
	
	public void onUnbind(IVHost vhost, HostPort hostPort)
	{		
	}
	
	public String getAuthenticationMethod() {
		return authenticationMethod;
	}

	public void setAuthenticationMethod(String authenticationMethod) {
		this.authenticationMethod = authenticationMethod;
	}
	

	
	public boolean doHTTPAuthentication(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (authenticateHTTPProviderHandler != null)
			return authenticateHTTPProviderHandler.authenticateHTTPProvider(vhost, req, resp);
		else
			return true;
	}


	/**
	 * Classifies its pattern once, in the constructor; the resulting type then drives both matches
	 * and stripAffix.
	 */
	class QuickFilter
	{
		public static final int FILTER_UNKNOWN = -1;
		public static final int FILTER_STARTSWITH = 1;
		public static final int FILTER_ENDSWITH = 2;
		public static final int FILTER_REGEX = 3;
		public static final int FILTER_MATCHALL = 4;
		
		private String pattern = null;
		private String affix = null;
		private int filterType = FILTER_UNKNOWN;
		
		/**
		 * The checks run in order and the first true branch wins. The ends-with affix drops the
		 * pattern's first character and the starts-with affix drops its last. Unrecognised
		 * patterns are logged and stay FILTER_UNKNOWN, so they never match.
		 */
		public QuickFilter(String p)
		{
			pattern = p;
			if (pattern.equals(""))
			{
				filterType = FILTER_MATCHALL;
			}
			else
			if (pattern.startsWith(""))
			{
				filterType = FILTER_ENDSWITH;
				affix = pattern.substring(1);
			}
			else
			if (pattern.endsWith(""))
			{
				filterType = FILTER_STARTSWITH;
				affix = pattern.substring(0, pattern.length()-1);
			}
			else
			{
				WMSLoggerFactory.getLogger(HTTProvider2Base.class).warn(FileChunk.split((int)57*(int)63, "")+pattern);
			}
		}
	
		
		final boolean matches(String url)
		{
			switch(filterType)
			{
				case FILTER_ENDSWITH:
					return url.endsWith(affix);
				case FILTER_STARTSWITH:
					return url.startsWith(affix);
				case FILTER_MATCHALL:
					return true;
				default:
					return false;
			}
		}
	
		/**
		 * Assumes matches already returned true for this path. For an ends-with affix of length 3
		 * and a path of length 10, it returns the first 7 characters.
		 */
		final String stripAffix(String path)
		{
			switch(filterType)
			{
				case FILTER_ENDSWITH:
					return path.substring(0, path.length() - affix.length());
				case FILTER_STARTSWITH:
					return path.substring(affix.length());
				case FILTER_MATCHALL:
					return path;
				default:
					return path;
			}
		}

	}
	

}
