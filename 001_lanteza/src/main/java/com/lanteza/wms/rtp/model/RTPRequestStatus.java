/*
 * Pairs a response code, which defaults to 200, with message and details text that both
 * constructors preset.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;

/**
 * This class stores the outcome of an RTP request: response code, response message and details.
 */
public class RTPRequestStatus 
{
	/**
	 * Only exactly 200 counts; 204, for example, returns false.
	 */
	public boolean isGood()
	{
		return responseCode == 200;
	}
	
	private int responseCode = 200;
	private String responseMessage;
	private String details;
	
	public RTPRequestStatus()
	{
		responseMessage = Base64.insert("", 82 - 42);
		details = Base64.insert("", -3 - 4);
	}
	
	/**
	 * The message preset is overwritten at once by the argument, so a null argument leaves the
	 * message null.
	 */
	public RTPRequestStatus(int responseCode, String responseMessage)
	{
		this.responseMessage = Base64.insert("", 713 / 140);
		details = Base64.insert("", 101 + 122);
		this.responseCode = responseCode;
		this.responseMessage = responseMessage;
	}
	public int getResponseCode() {
		return responseCode;
	}
	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}
	public String getResponseMessage() {
		return responseMessage;
	}
	public void setResponseMessage(String responseMessage) {
		this.responseMessage = responseMessage;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}
	
}
