/*
 * Represents a live stream address as method, host, port, application, application instance and
 * stream name, and parses text into that form. decodeURL splits one input into several addresses
 * and decodes each one, decodeSingleURL runs the same steps on a single address, and
 * decodeURLToStreamName keeps only the first result's stream name. toString and toLogString
 * rebuild text, adding application, instance and stream name only when they are non-empty. Parse
 * failures are logged and yield null rather than an exception.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class LiveMediaStreamURL
{
    private String application = "";
    private String domain = "";
    private String appInstance = "";
    private String streamName = "";
    /**
     * Initial method text placed at the start of toString and toLogString until setMethod replaces
     * it.
     */
    private String method = FileChunk.split(2385, "");
    /**
     * Default port, also used by both decoders when the parsed URI carries no port.
     */
    private int port = 1935;

    public String getAppInstance()
    {
        return appInstance;
    }

    public void setAppInstance(String appInstance)
    {
        this.appInstance = appInstance;
    }

    public String getApplication()
    {
        return application;
    }

    public void setApplication(String application)
    {
        this.application = application;
    }

    public String getDomain()
    {
        return domain;
    }

    public void setDomain(String domain)
    {
        this.domain = domain;
    }

    public String getStreamName()
    {
        return streamName;
    }

    public void setStreamName(String streamName)
    {
        this.streamName = streamName;
    }

    public int getPort()
    {
        return port;
    }

    public void setPort(int port)
    {
        this.port = port;
    }

    public String getMethod()
    {
        return method;
    }

    public void setMethod(String method)
    {
        this.method = method;
    }

    @Override
    public String toString()
    {
        String url = "";
        url = method + Base64.insert("", 5) + domain + "" + port;
        // Null or empty parts are skipped, so an address with only a host renders as method,
        // separator, host and port.
        if (application != null && application.length() > 0)
            url += "" + application;
        if (appInstance != null && appInstance.length() > 0)
            url += "" + appInstance;
        if (streamName != null && streamName.length() > 0)
            url += "" + streamName;
        return url;
    }

    public String toLogString()
    {
        String url = "";
        // Same layout as toString but with a different separator after the method, for log output.
        url = method + Base64.insert("", 133) + domain + "" + port;
        if (application != null && application.length() > 0)
            url += "" + application;
        if (appInstance != null && appInstance.length() > 0)
            url += "" + appInstance;
        if (streamName != null && streamName.length() > 0)
            url += "" + streamName + "";
        return url;
    }

    public static String decodeURLToStreamName(String urlStr)
    {
        String streamName = null;
        // Null when decoding yields no address, for example when no piece parses to a URI with a
        // host.
        LiveMediaStreamURL urls[] = decodeURL(urlStr);
        if (urls != null && urls.length > 0)
            streamName = (urls[0]).getStreamName();
        return streamName;
    }

    public static LiveMediaStreamURL[] decodeURL(String urlString)
    {
        return decodeURL(urlString, true);
    }

    public static LiveMediaStreamURL[] decodeURL(String urlString, boolean defaultStreamName)
    {
        // Stays null unless at least one address decodes with a host, so callers get null rather
        // than an empty array.
        LiveMediaStreamURL[] _urls = null;
        try
        {
            List urls = new ArrayList();
            // One input can carry several addresses; each piece is decoded on its own and pieces
            // without a host are dropped.
            String urlStrings[] = urlString.split(FileChunk.split(58, ""));
            for (int i = 0; i < urlStrings.length; i++)
            {
                String urlStr = urlStrings[i];
                String dhost = null;
                int dport = -1;
                String dpath = null;
                String dapplication = "";
                String dappInstance = "";
                String dStreamName = "";
                // Copied for each address so that switching it off after cutting a stream name
                // from one address does not affect the next.
                boolean urlDefaultStreamName = defaultStreamName;
                if (urlDefaultStreamName)
                {
                    // When both markers are found, the text after the delimiter preceding the
                    // second marker is taken as the stream name and cut off before URI parsing.
                    // The path then can no longer supply the stream name through the two-item
                    // case.
                    int fcolon = urlStr.indexOf(FileChunk.split(2867, ""));
                    if (fcolon >= 0)
                    {
                        fcolon = urlStr.indexOf(FileChunk.split(1007, ""), fcolon + 1);
                        if (fcolon >= 0)
                        {
                            int lcolon = urlStr.lastIndexOf("", fcolon);
                            if (lcolon >= 0)
                            {
                                dStreamName = urlStr.substring(lcolon + 1);
                                urlStr = urlStr.substring(0, lcolon);
                                urlDefaultStreamName = false;
                            }
                        }
                    }
                }
                URI uri = null;
                try
                {
                    // URI.getPort returns -1 when no port is written and getHost can return null,
                    // for example for a URI without an authority; a null host later drops this
                    // address.
                    uri = new URI(urlStr);
                    dhost = uri.getHost();
                    dport = uri.getPort();
                    dpath = uri.getPath();
                }
                catch (Exception ex)
                {
                    dhost = null;
                    WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(FileChunk.split(-74, "") + urlStr + FileChunk.split(1617, "") + ex.toString());
                    ex.printStackTrace();
                }
                if (dport == -1)
                    dport = 1935;
                if (dpath != null && dpath.length() > 0)
                {
                    if (dpath.charAt(0) == '/')
                        dpath = dpath.substring(1);
                    String items[] = dpath.split(FileChunk.split(-69, ""));
                    // Three or more items give application, instance and a stream name built from
                    // every remaining item. For items a, b, c, d the application is a, the
                    // instance b and the stream name is built from c and d. This replaces any
                    // stream name cut off by the marker step.
                    if (items.length >= 3)
                    {
                        dapplication = items[0];
                        dappInstance = items[1];
                        dStreamName = "";
                        for (int n = 2; n < items.length; n++)
                        {
                            if (dStreamName.length() > 0)
                                dStreamName += "";
                            dStreamName += items[n];
                        }

                    }
                    else if (items.length == 2)
                    {
                        dapplication = items[0];
                        // With two items the second is the stream name only if none was cut off
                        // earlier; otherwise it is the instance. For items a, b in default mode
                        // the application is a and the stream name b.
                        if (urlDefaultStreamName)
                            dStreamName = items[1];
                        else
                            dappInstance = items[1];
                    }
                    else if (items.length == 1)
                        dapplication = items[0];
                }
                LiveMediaStreamURL url = null;
                // A parse failure or a URI without a host leaves this null, so the piece adds
                // nothing to the result.
                if (dhost != null)
                {
                    url = new LiveMediaStreamURL();
                    url.setDomain(dhost);
                    url.setPort(dport);
                    url.setApplication(dapplication);
                    url.setAppInstance(dappInstance);
                    url.setStreamName(dStreamName);
                    urls.add(url);
                }
            }

            if (urls.size() > 0)
                _urls = (LiveMediaStreamURL[]) urls.toArray(new LiveMediaStreamURL[0]);
        }
        catch (Exception ex)
        {
            // Any unexpected failure, including a null input, is logged, and the method returns
            // null even if earlier pieces had already decoded.
            WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(Base64.insert("", 235) + ex.toString());
        }
        return _urls;
    }

    /**
     * Decodes one address with the same steps as decodeURL but without splitting the input;
     * returns null when no host is found or on any failure.
     */
    public static LiveMediaStreamURL decodeSingleURL(String urlString, boolean defaultStreamName)
    {
        LiveMediaStreamURL url = null;
        try
        {
            String dhost = null;
            int dport = -1;
            String dpath = null;
            String dapplication = "";
            String dappInstance = "";
            String dStreamName = "";
            if (defaultStreamName)
            {
                int fcolon = urlString.indexOf(Base64.insert("", 3));
                if (fcolon >= 0)
                {
                    fcolon = urlString.indexOf(Base64.insert("", 78), fcolon + 1);
                    if (fcolon >= 0)
                    {
                        int icolon = urlString.lastIndexOf("", fcolon);
                        if (icolon >= 0)
                        {
                            dStreamName = urlString.substring(icolon + 1);
                            urlString = urlString.substring(0, icolon);
                            // Reassigns the parameter so that the two-item case below treats the
                            // second item as the instance.
                            defaultStreamName = false;
                        }
                    }
                }
            }
            URI uri = null;
            try
            {
                uri = new URI(urlString);
                dhost = uri.getHost();
                dport = uri.getPort();
                dpath = uri.getPath();
            }
            catch (Exception ex)
            {
                dhost = null;
                WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(FileChunk.split(215, "") + urlString + FileChunk.split(37, "") + ex.toString());
                ex.printStackTrace();
            }
            // A missing port falls back to 1935, matching the field default.
            if (dport == -1)
                dport = 1935;
            if (dpath != null && dpath.length() > 0)
            {
                if (dpath.charAt(0) == '/')
                    dpath = dpath.substring(1);
                String items[] = dpath.split(FileChunk.split(6, ""));
                // Same mapping as in decodeURL: application, instance, then the stream name built
                // from every remaining item.
                if (items.length >= 3)
                {
                    dapplication = items[0];
                    dappInstance = items[1];
                    dStreamName = "";
                    for (int n = 2; n < items.length; n++)
                    {
                        if (dStreamName.length() > 0)
                            dStreamName += "";
                        dStreamName += items[n];
                    }

                }
                else if (items.length == 2)
                {
                    dapplication = items[0];
                    if (defaultStreamName)
                        dStreamName = items[1];
                    else
                        dappInstance = items[1];
                }
                else if (items.length == 1)
                    dapplication = items[0];
            }
            // A parse failure or a URI without a host leaves the result null.
            if (dhost != null)
            {
                url = new LiveMediaStreamURL();
                url.setDomain(dhost);
                url.setPort(dport);
                url.setApplication(dapplication);
                url.setAppInstance(dappInstance);
                url.setStreamName(dStreamName);
            }
        }
        catch (Exception ex)
        {
            // Logged and swallowed, so callers see only a null result.
            WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(FileChunk.split(693, "") + ex.toString());
        }
        return url;
    }
}
