/*
 * Holds one playlist entry: a name, a start and a length, plus an index that alone can be changed
 * after construction. toString joins the four values into one brace-closed text, with separators
 * produced at run time.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class PlaylistItem {
    private String name = null;
	private int start;
	private int length;
	private int index = 0;
	
	public PlaylistItem(String name,int start,int length,int index)
	{
		this.name = name;
		this.start = start;
		this.length = length;
		this.index = index;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the start
	 */
	public int getStart() {
		return start;
	}

	/**
	 * @return the length
	 */
	public int getLength() {
		return length;
	}

	/**
	 * @return the index
	 */
	public int getIndex() {
		return index;
	}

	/**
	 * @param index the index to set
	 */
	public void setIndex(int index) {
		this.index = index;
	}
	
	/**
	 * Appends index, name, start and length in that order, each after a label built at run time,
	 * and closes the text with a brace.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.insert("", 4 - -21));
		sb.append(Base64.insert("", 2 + 79)+index+",");
		sb.append(Base64.insert("", 29 * 59)+name+Base64.insert("*%", 3 - -37));
		sb.append(Base64.insert("", 52 + 18)+start+",");
		sb.append(FileChunk.split(715 / 131, "icio}b1,")+length+"");
		sb.append("}");
		return sb.toString();
	}

}
