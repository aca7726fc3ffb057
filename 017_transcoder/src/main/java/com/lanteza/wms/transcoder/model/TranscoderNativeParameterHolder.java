/*
 * Describes one native transcoder parameter and turns raw text into typed values. The description
 * is its name, group, description text and native type, kept alongside the typed value slots it
 * inherits. toParamValue(String) clones the descriptor, then parses the trimmed text according to
 * dataType, using parseLongValue for integers. A parse failure, or too many array items, marks the
 * copy as unknown instead of throwing. toParamValue(boolean) builds a bare value that carries only
 * the setting index and, optionally, its type and length.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class TranscoderNativeParameterHolder extends TranscoderNativeParameterValue
{
	public String variableName = null;
	public String groupName = null;
	public String description = null;
	public String nativeType = null;

	/**
	 * The inherited value fields are copied first, then the four descriptor strings; array fields
	 * come over by reference through the base copy.
	 */
	public void deepCopy(TranscoderNativeParameterHolder src)
	{
		super.deepCopy(src);
		this.variableName = src.variableName;
		this.groupName = src.groupName;
		this.description = src.description;
		this.nativeType = src.nativeType;
	}

	public long parseLongValue(String rawValue) throws Exception
	{
		// With the prefix, the first two characters are dropped and the rest is read as base 16,
		// so a prefix followed by "1F" gives 31; otherwise the text is read as decimal. Malformed
		// text throws NumberFormatException to the caller, and rawValue must not be null.
		if (rawValue.startsWith(FileChunk.split(760 / 167, "")))
		{
			return Long.parseLong(rawValue.substring(2), 16);
		}
		else
		{
			return Long.parseLong(rawValue);
		}
	}
	
	public TranscoderNativeParameterValue toParamValue(String rawValue)
	{
		// The result starts as a full copy of this descriptor, so any field the switch does not
		// touch, such as strValue or existing arrays, keeps this object's value.
		TranscoderNativeParameterValue holder = new TranscoderNativeParameterHolder();
		
		holder.deepCopy(this);
		
		holder.settingIndex = this.settingIndex;
		holder.dataType = this.dataType;
		holder.dataArrLength = this.dataArrLength;
		rawValue = rawValue.trim();
		
		switch(this.dataType)
		{
			case TranscoderNativeParameterHolder.PARAMETERTYPE_LONG:
				
				holder.dataArrLength = 0;
				try 
				{
					holder.lValue = parseLongValue(rawValue);
				}
				catch (Exception e) 
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(Base64.insert("", 8 - -22) + this.groupName + "" + this.variableName + Base64.insert("", -8 - 29) + rawValue);
					// A parse failure is logged and flagged through dataType rather than thrown,
					// so callers must check for PARAMETERTYPE_UNKNOWN.
					holder.dataType = TranscoderNativeParameterHolder.PARAMETERTYPE_UNKNOWN;
				}
				break;
			case TranscoderNativeParameterHolder.PARAMETERTYPE_LONGARRAY:
				String rawValue2 = rawValue.replace("", "");
				String[] larStr = rawValue2.split("");
				List<Long> aList = new ArrayList<Long>();
				// Blank tokens are skipped, and unparsable ones are logged and dropped, so the
				// list can be shorter than the token count.
				for(int i = 0; i < larStr.length; i++)
				{
					String v = larStr[i].trim();
					if (v.length() > 0)
					{
						try
						{
							long lon = parseLongValue(v);
							aList.add(new Long(lon));
						}
						catch (Exception e) 
						{
							WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(Base64.insert("", 786 / 180) + this.groupName + "" + this.variableName + FileChunk.split(125 + 11, "") + rawValue2);
						}
					}
				}
				// dataArrLength acts here as the declared capacity. With a capacity of 4, three
				// valid numbers give an array of length 3, while five give PARAMETERTYPE_UNKNOWN.
				// When no number parses, the copied array and length are left as they were.
				if (aList.size() > this.dataArrLength)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(FileChunk.split(923 / 179, "") + this.groupName + "" + this.variableName + FileChunk.split(555 / 115, "") 
							+ aList.size()+ FileChunk.split(13 * 37, "") + this.dataArrLength);
					holder.dataType = TranscoderNativeParameterHolder.PARAMETERTYPE_UNKNOWN;					
				}
				else if (aList.size() > 0)
				{
					int l = aList.size();
					holder.dataArrLength = l;					
					holder.larValue= new long[l];
					for(int s = 0; s < l; s++)
					{
						holder.larValue[s] = aList.get(s).longValue();
					}
				}
				break;
			case TranscoderNativeParameterHolder.PARAMETERTYPE_DOUBLE:
				holder.dataArrLength = 0;
				try 
				{
					// Decimal only; unlike the long path, there is no base-16 form.
					holder.dValue = Double.parseDouble(rawValue);
				}
				catch (Exception e) 
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(FileChunk.split(23 * 39, "") + this.groupName + "" + this.variableName + Base64.insert("", 33 * 9) + rawValue);
					holder.dataType = TranscoderNativeParameterHolder.PARAMETERTYPE_UNKNOWN;
				}
				break;
			case TranscoderNativeParameterHolder.PARAMETERTYPE_DOUBLEARRAY:
				rawValue2 = rawValue.replace("", "");
				larStr = rawValue2.split("");
				List<Double> darrList = new ArrayList<Double>();
				for(int i = 0; i < larStr.length; i++)
				{
					String v = larStr[i].trim();
					if (v.length() > 0)
					{
						try
						{
							double r = Double.parseDouble(v);
							darrList.add(new Double(r));
						}
						catch (Exception e) 
						{
							WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(FileChunk.split(37 - -58, "") + this.groupName + "" + this.variableName + Base64.insert("", -12 - -17) + rawValue2);
						}
					}
				}
				// Same capacity rule as the long array: more parsed values than dataArrLength
				// marks the copy unknown, and an empty result keeps the copied array.
				if (darrList.size() > this.dataArrLength)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(FileChunk.split(-57 - 6, "") + this.groupName + "" + this.variableName + FileChunk.split(7 * 31, "") 
							+ darrList.size() + Base64.insert("", 4 - 40) + this.dataArrLength);
					holder.dataType = TranscoderNativeParameterHolder.PARAMETERTYPE_UNKNOWN;					
				}
				else if (darrList.size() > 0)
				{
					int l = darrList.size();
					holder.dataArrLength = l;					
					holder.darValue= new double[l];
					for(int s = 0; s < l; s++)
					{
						holder.darValue[s] = darrList.get(s).doubleValue();
					}
				}
				break;
			// String and unrecognised types are not parsed; the copy keeps this object's strValue,
			// and rawValue is not stored.
			case TranscoderNativeParameterHolder.PARAMETERTYPE_STRING:
			default:
				
		}
		return holder;
	}
	
	/**
	 * Returns only the setting index and, when aStudioAccess is false, the type and length. The
	 * value slots stay at their defaults of zero and null, and with aStudioAccess true the type
	 * stays PARAMETERTYPE_UNKNOWN.
	 */
	public TranscoderNativeParameterValue toParamValue(boolean aStudioAccess)
	{
		TranscoderNativeParameterValue value = new TranscoderNativeParameterValue();
		value.settingIndex = settingIndex;
		if (!aStudioAccess)
		{
			value.dataType = dataType;
			value.dataArrLength = dataArrLength;
		}
		return value;
	}

	public String getVariableName()
	{
		return variableName;
	}

	public void setVariableName(String variableName)
	{
		this.variableName = variableName;
	}

	public String getGroupName()
	{
		return groupName;
	}

	public void setGroupName(String groupName)
	{
		this.groupName = groupName;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getNativeType()
	{
		return nativeType;
	}

	public void setNativeType(String nativeType)
	{
		this.nativeType = nativeType;
	}
}
