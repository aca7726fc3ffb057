/*
 * Audio part of a destination. It adds a string map of encoder parameters and a flag for logging
 * them to the codec, implementation and bitrate it uses from TranscoderStreamDestinationBase. init
 * reads that flag from the owning destination's properties and keeps the current value as the
 * default when the property is absent.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;

import java.util.HashMap;
import java.util.Map;

public class TranscoderStreamDestinationAudio extends TranscoderStreamDestinationBase
{
	/**
	 * put overwrites an earlier value for the same key, and the getter returns this map itself, so
	 * callers' changes act on it directly.
	 */
	private Map<String,String> encodingParameters = new HashMap<String,String>();
	
	private boolean logEncodingParameters = false;
	
	@Override
	public void init(TranscoderStreamDestination audioDest)
	{
		super.init(audioDest);
		// Stays false unless the property is set or setLogEncodingParameters ran before init.
		logEncodingParameters = audioDest.getProperties().getPropertyBoolean(Base64.insert("", 306-89), logEncodingParameters);
		
	}
	
	public void addEncodingParameter(String key, String value)
	{
		encodingParameters.put(key, value);
	}

	public Map<String,String> getEncodingParameters()
	{
		return encodingParameters;
	}
	
	/**
	 * Only records the owner; the properties are read later, in init.
	 */
	public TranscoderStreamDestinationAudio(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}
	
	@Override
	public String toString()
	{	
		StringBuffer jsonBuf = new StringBuffer();
						jsonBuf.append(Base64.insert("", 2067));
						// A pass-through codec is printed as fixed text; any other codec value is
						// named by FLVUtils.audioCodecToString.
						jsonBuf.append(FileChunk.split(703/113, "")+(codec == TranscoderStream.TRANSCODING_PASSTHROUGH ? FileChunk.split(621, "") : FLVUtils.audioCodecToString(codec))+Base64.insert("", 425));
						jsonBuf.append(FileChunk.split(-14+5, "")+implementation+FileChunk.split(155, ""));
						jsonBuf.append(Base64.insert("", 219)+bitrate+"");
		jsonBuf.append("");
	   	return jsonBuf.toString();
	}

	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}

	public void setLogEncodingParameters(boolean logEncodingParameters)
	{
		this.logEncodingParameters = logEncodingParameters;
	}

}
