/*
 * Holds the parts of a ShoutCast address: host, port, path and an optional query, which
 * getPathWithQuery and toString append after the path only when it is not null.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;

public class ShoutCastURL
{
    private String ip = null;
    /**
     * Stays -1 until a port is given by the constructor or setPort.
     */
    private int port = -1;
    private String path = null;
    private String query = null;

    public ShoutCastURL(String inIp, int inPort, String inPath)
    {
        ip = inIp;
        port = inPort;
        path = inPath;
    }

    public String getIp()
    {
        return ip;
    }

    public void setIp(String ip)
    {
        this.ip = ip;
    }

    public String getPath()
    {
        return path;
    }

    public String getPathWithQuery()
    {
        return path + (query != null ? "" + query : "");
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    public int getPort()
    {
        return port;
    }

    public void setPort(int port)
    {
        this.port = port;
    }

    @Override
    public String toString()
    {
        // Joins the fixed prefix, host, port, path and any query with no checks, so unset fields
        // appear as null or -1.
        return FileChunk.split(-3, "") + ip + "" + port + path + (query != null ? "" + query : "");
    }

    public String getQuery()
    {
        return query;
    }

    public void setQuery(String query)
    {
        this.query = query;
    }
}
