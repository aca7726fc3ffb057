package com.lanteza.wms.transcoder.model;

/**
 * A log line of the native engine: its level (1 debug .. 5 fatal), the context it belongs to
 * (type and index, or a negative type when none) and the text.
 */
public class TranscoderLogStatement
{
	public int level = 0;
	/**
	 * -1 marks a statement with no context; contextIndex then stays -1 as well.
	 */
	public int contextType = -1;
	public int contextIndex = -1;
	public String statement = null;
}
