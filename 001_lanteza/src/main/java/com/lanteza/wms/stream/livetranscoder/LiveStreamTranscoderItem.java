/*
 * Holds the configuration of one live stream transcoder: its name, description, properties and the
 * class that LiveStreamTranscoderFactory instantiates.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

public class LiveStreamTranscoderItem {

    private String name = null;
    private String description = "";
    /**
     * Starts as an empty property set rather than null, so callers of getProperties get an object
     * even when no properties were configured.
     */
    private WMSProperties properties = new WMSProperties();
    /**
     * Fully qualified class name that the factory passes to Class.forName; it defaults to empty,
     * and the factory cannot load an empty name.
     */
    private String baseClass = "";
    
 	public LiveStreamTranscoderItem(String name, String baseClass)
	{
    	this.name = name;
    	this.baseClass = baseClass;
	}
	
	/**
	 * Builds a readable one-line summary of the item's name, description and base class.
	 */
	public String toString()
	{
		StringBuffer response = new StringBuffer();
		response.append(Base64.insert("", 2 + 11));
		
		response.append(Base64.insert("", 9 + 69) + name + FileChunk.split(32 - 6, ""));
		response.append(FileChunk.split(8 + 53, "") + description + FileChunk.split(-1 - -36, ""));		
		response.append(FileChunk.split(9 * 25, "") + baseClass + "");
		response.append("");
		
		return response.toString();
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}

	public WMSProperties getProperties() {
		return properties;
	}

	public void setProperties(WMSProperties properties) {
		this.properties = properties;
	}

	public String getBaseClass() {
		return baseClass;
	}

	public void setBaseClass(String baseClass) {
		this.baseClass = baseClass;
	}
}
