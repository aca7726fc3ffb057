package com.lanteza.wms.media.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.media.aac.AACUtils;

public class MediaCodecInfoAudio extends MediaCodecInfoBase
{
	protected int audioSampleFrequency = 0;
	protected int audioChannels = 0;
	protected int audioSamplesPerFrame = 0;
	protected int audioObjectType = 0;
	
	public MediaCodecInfoAudio()
	{
		super();
		type = 8;
	}
	
	public boolean equals(MediaCodecInfoAudio otherObj)
	{
		return super.equals(otherObj) &&
				audioSampleFrequency == otherObj.audioSampleFrequency &&
				audioChannels == otherObj.audioChannels &&
				audioSamplesPerFrame == otherObj.audioSamplesPerFrame &&
				audioObjectType == otherObj.audioObjectType;
	}

	@Override
	public int hashCode()
	{
	  final int prime = 31;
	  int result = super.hashCode();
	  
	  result = prime * result + audioSampleFrequency;	
	  result = prime * result + audioChannels;	  
	  result = prime * result + audioSamplesPerFrame;
	  result = prime * result + audioObjectType;	  
	  
	  return result;
	}
	
	public void deepCopy(MediaCodecInfoAudio srcObj)
	{
		super.deepCopy(srcObj);
		audioSampleFrequency = srcObj.audioSampleFrequency;
		audioChannels = srcObj.audioChannels;
		audioSamplesPerFrame = srcObj.audioSamplesPerFrame;
		audioObjectType = srcObj.audioObjectType;
	}

	public int getAudioSampleFrequency()
	{
		return audioSampleFrequency;
	}

	public void setAudioSampleFrequency(int audioSampleFrequency)
	{
		this.audioSampleFrequency = audioSampleFrequency;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}
	
	public int getAudioSamplesPerFrame()
	{
		return audioSamplesPerFrame;
	}

	public void setAudioSamplesPerFrame(int audioSamplesPerFrame)
	{
		this.audioSamplesPerFrame = audioSamplesPerFrame;
	}
	
	public int getAudioObjectType()
	{
		return audioObjectType;
	}

	public void setAudioObjectType(int audioObjectType)
	{
		this.audioObjectType = audioObjectType;
	}

	@Override
	public int getSerializeSize()
	{
		return super.getSerializeSize()+
				16;
	}
	
	@Override
	public int serialize(byte[] outputBuffer,int start)
	{
		start = super.serialize(outputBuffer, start);
		BufferUtils.intToByteArray(audioSampleFrequency, outputBuffer, start, 4);
		start += 4;
		BufferUtils.intToByteArray(audioChannels, outputBuffer, start, 4);
		start += 4;
		BufferUtils.intToByteArray(audioSamplesPerFrame, outputBuffer, start, 4);
		start += 4;
		BufferUtils.intToByteArray(audioObjectType, outputBuffer, start, 4);
		start += 4;
		return start;		
	}
	
	public byte[] serialize()
	{
		byte[] outputBuffer = new byte[getSerializeSize()];
		serialize(outputBuffer,0);
		return outputBuffer;
	}
	
	@Override
	public int deserialize(byte[] inputBuffer,int start,int length)
	{
		start = super.deserialize(inputBuffer, start, length);
		audioSampleFrequency = BufferUtils.byteArrayToInt(inputBuffer,start,4);
		start += 4;
		audioChannels = BufferUtils.byteArrayToInt(inputBuffer,start,4);
		start += 4;
		audioSamplesPerFrame = BufferUtils.byteArrayToInt(inputBuffer,start,4);
		start += 4;
		audioObjectType = BufferUtils.byteArrayToInt(inputBuffer,start,4);
		start += 4;
		return start;		
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.insert("\u007fHccahIdhhmF~w}Raq\u007fx\"9ytxx}%%r.#gmgiflfx6(j#0w`ve`sy{` >x1>l!,2/!6\u0016\":\u000f8*!(tj4}r<6?34,\r#+9g{,=", 275/68), FLVUtils.audioCodecToString(codecId),audioChannels,audioSampleFrequency,audioSamplesPerFrame,
				(codecId!=10 && codecId!=2)?audioObjectType+"":AACUtils.profileObjectTypeToString(audioObjectType)
				);
	}	
	
    @Override
    public String toCodecsStr()
    {		
    	String codecsStr = Base64.insert("z~z||c{", 17*63);
        switch (getCodecId())
        {
	        case 0:
	        	codecsStr = Base64.insert("cwxtr", -3-(-54));
	    		break;
	        case 1:
	        	codecsStr = Base64.insert("<.#<'7", 25+83);
	    		break;     		    		
	        case 2:
	        	codecsStr = FileChunk.split(9*45, "xf#y7.+2")+this.getAudioObjectType();
	    		break;
	        case 3:
	        	codecsStr = FileChunk.split(14+44, "jxqq{");
	    		break;
	        case 4:
	        	codecsStr = FileChunk.split(10+6, "~t~\u007fmxyd}k+-");
	    		break;
	        case 5:
	        	codecsStr = Base64.insert("imefrab}jb)", 40-33);
	    		break;
	        case 6:
	        	codecsStr = FileChunk.split(7*47, "'/' 4# #4 ");
	    		break;
	        case 7:
	        	codecsStr = FileChunk.split(-13-(-52), "`?8;%maox");
	    		break;
	        case 8:
	        	codecsStr = FileChunk.split(41*55, "(g`c}9 :6/");
	    		break;
	        case 9:
	        	codecsStr = FileChunk.split(945/173, "siuj`y");
	    		break;
			case 10:
				if(getAudioObjectType()>0)
					codecsStr = Base64.insert("|b'u;\"'6",51*43)+this.getAudioObjectType();
				else
					codecsStr = FileChunk.split(35*43, ",2w%krw");
					
				break;
			case 11:
				codecsStr = Base64.insert("uwmlr", 508/81); 
				break;
			case 15:
				codecsStr = Base64.insert("f|9o!$!<", 53-10)+this.getAudioObjectType(); 
				break;
        }
        return codecsStr;
    }
	
}
