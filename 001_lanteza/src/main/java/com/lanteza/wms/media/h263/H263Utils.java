package com.lanteza.wms.media.h263;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BitWriter;

public class H263Utils
{
	public static final int H263FRAMESIZES[][] = 
		{ 
			{    0,   0}, // 0 undefined 
			{  128,  96}, // 1 128x96 
			{  176, 144}, // 2 QCIF 
			{  352, 288}, // 3 CIF 
			{  704, 576}, // 4 4CIF 
			{ 1408,1152}  // 5 16CIF 
		};

	public static final int PIXELASPECT[][] =
		{
			{ 0, 1}, { 1, 1}, {12,11}, {10,11}, {16,11}, {40,33}, { 0, 1}, { 0, 1},
			{ 0, 1}, { 0, 1}, { 0, 1}, { 0, 1}, { 0, 1}, { 0, 1}, { 0, 1}, { 0, 1}
		};
	
	public static final int MBAMAX[] = { 47, 98, 395, 1583, 6335, 9215 };
    public static final int MBAMAXLEN[] = { 6, 7, 9, 11, 13, 14, 14 };

	public H263Utils()
	{
	}

	public static H263Frame decodeH263Header(byte srcHeader[],int srcHeaderLen)
	{
		BitReader br = new BitReader(srcHeader);
		br.skip(srcHeaderLen<<3);		
		return decodeH263Header(br);
	}

	public static H263Frame decodeSorensonSparkHeader(BitReader br)
	{
		H263Frame h263Frame = new H263Frame();
		try
		{
			br.skip(17);
			h263Frame.escape_code_type = br.getInt(5);
			System.out.println(Base64.insert(">(:a5\"12$0\t47=?\u0004($.:za", -6-46)+h263Frame.escape_code_type);
			h263Frame.timeStamp = br.getInt(8);
			System.out.println(FileChunk.split(77-44, "sgw*qojmZ~ja}4/")+h263Frame.timeStamp);
			h263Frame.format = br.getInt(3);
			System.out.println(Base64.insert("sgw*ciueh~1,", 61*53)+h263Frame.format);

			if (h263Frame.format == 2)
			{
				h263Frame.width = 352;
				h263Frame.height = 288;
			}
			else if (h263Frame.format == 3)
			{
				h263Frame.width = 176;
				h263Frame.height = 144;
			}
			else if (h263Frame.format == 4)
			{
				h263Frame.width = 128;
				h263Frame.height = 96;
			}
			else if (h263Frame.format == 5)
			{
				h263Frame.width = 320;
				h263Frame.height = 240;
			}
			else if (h263Frame.format == 6)
			{
				h263Frame.width = 160;
				h263Frame.height = 120;
			}
			else if (h263Frame.format == 0)
			{
				h263Frame.width = br.getInt(8);
				h263Frame.height = br.getInt(8);				
			}
			else if (h263Frame.format == 1)
			{
				h263Frame.width = br.getInt(16);
				h263Frame.height = br.getInt(16);				
			}

			h263Frame.frameType = br.getInt(2);		// 0x00 for I-frames, 0x01 for P-frames
			br.getInt(1);							// always 1?
			h263Frame.qscale = br.getInt(5);		// qscaler
			br.getInt(1);							// always 0?
		}
		catch(Exception e)
		{
			
		}
		
		return h263Frame;
	}

	public static void encodeSorensonSparkHeader(BitWriter os,H263Frame h263Frame)
	{
		
		os.putInt(17,1);		// PSC 
		os.putInt(5,0);			// Escape Code Type
		os.putInt(8,h263Frame.timeStamp);
		
		int format;
		if(h263Frame.width==352 && h263Frame.height==288)
			format = 2;
		else if(h263Frame.width==176 && h263Frame.height==144)
			format = 3;
		else if(h263Frame.width==128 && h263Frame.height==96)
			format = 4;
		else if(h263Frame.width==320 && h263Frame.height==240)
			format = 5;
		else if(h263Frame.width==160 && h263Frame.height==120)
			format = 6;
		else if(h263Frame.width<=255 && h263Frame.height<=255)
			format = 0;
		else
			format = 1;
		
		os.putInt(3,format); 		
		
		if (format == 0)
		{
			os.putInt(8,h263Frame.width);
			os.putInt(8,h263Frame.height);				
		}
		else if (format == 1)
		{
			os.putInt(16,h263Frame.width);
			os.putInt(16,h263Frame.height);				
		}

		os.putInt(2,h263Frame.frameType); 		// 0x00 for I-frames, 0x01 for P-frames
		os.putInt(1,1);  // always 1?
		os.putInt(5,h263Frame.qscale);  // qscaler
		os.putInt(1,0);  // always 0?	
	}

	public static void encodeH263Header(BitWriter os,H263Frame h263Frame)
	{
		try
		{

			os.putInt(6,32);
			os.putInt(8,h263Frame.timeStamp);
			os.putInt(1,1);	// always 1
			os.putInt(1,0);	// split screen
			os.putInt(1,0);	// doc camera
			os.putInt(1,0);	// freeze picture
			os.putInt(1,0);	// source format (not used)
			System.out.println(FileChunk.split(27*55, "( ,?57\u001bfcey>+;69\u000e7%%{b")+h263Frame.width+"x"+h263Frame.height);
			int format = 0;
			if(h263Frame.width==128 && h263Frame.height==96)
				format = 1;
			else if(h263Frame.width==176 && h263Frame.height==144)
				format = 2;
			else if(h263Frame.width==352 && h263Frame.height==288)
				format = 3;
			else if(h263Frame.width==704 && h263Frame.height==576)
				format = 4;
			else if(h263Frame.width==1408 && h263Frame.height==1152)
				format = 5;
				
			os.putInt(3,format);
			if(format == 7 || format == 6)
			{
				System.out.println(FileChunk.split(748/222, "K635R|`fx\"h`l\u007fuw[&#%_}x~~n'>\\aollp%nffmfn,k|n}t2`}os-8")+h263Frame.width+"x"+h263Frame.height);
			}
			else
			{
				os.putInt(1, h263Frame.frameType>=1?1:0);
				os.putInt(1, 0);	// UMV
				os.putInt(1, 0);	// Arithmetic Coding
				os.putInt(1, 0);	// Advanced prediction
				os.putInt(1, h263Frame.frameType>1?1:0);	// PB frame
				os.putInt(5, h263Frame.qscale);
				os.putInt(1, 0);	// Extra Info
			}
			os.putInt(1, 0);	// spare bit
			
		}
		catch (Exception e)
		{
		}

	}

	public static H263Frame decodeH263Header(BitReader br)
	{

		H263Frame h263Frame = new H263Frame();
		try
		{		
			int code = br.getInt(6);			
			System.out.println(Base64.insert("dlxho_rzzza", 27*21)+Integer.toHexString(code&0xFF));

			h263Frame.timeStamp = br.getInt(8);
			
			int splitScreen = br.getInt(1);
			System.out.println(Base64.insert(".%7-\":sj", 5*39)+splitScreen);
			
			int docCamera = br.getInt(1);
			System.out.println(FileChunk.split(7-23, "8cd`\u001d1lw")+docCamera);
			
			int freezePicture = br.getInt(1);
			int ptypeBit4 = br.getInt(1);
			int ptypeBit5 = br.getInt(1);
			if(freezePicture>0 || ptypeBit4>0 || ptypeBit5>0)
			{
				System.out.println(FileChunk.split(33*47, ")67452301>?<=:;89&'$%\"# !./,-,d}DUH-"));
			}
			
			h263Frame.format = br.getInt(3);
			System.out.println(FileChunk.split(37*63, "}sos~t;\"")+h263Frame.format);
			
			int sliceStructured=0;
			if(h263Frame.format != 7 && h263Frame.format != 6)
			{
				h263Frame.width = H263FRAMESIZES[h263Frame.format][0];
				h263Frame.height = H263FRAMESIZES[h263Frame.format][1];						
				h263Frame.frameType = br.getInt(1);
				
				h263Frame.unrestrictedMotionVector = br.getInt(1);   // annex D, unrestricted motion vector mode
				System.out.println(FileChunk.split(3*15, "x`}ubfa}vbr|TuourpI%\"6,6\u007ff")+h263Frame.unrestrictedMotionVector);
				int sic = br.getInt(1);   // annex E, syntax-based arithmetic coding
				System.out.println(Base64.insert("luTij0+", 757/142)+sic);
				int pbm = br.getInt(1); // annex G, PB frames   				
				System.out.println(FileChunk.split(31*55, "fhfo7.")+pbm);				
				boolean pbframes = h263Frame.unrestrictedMotionVector>0 || pbm>0;
				System.out.println(Base64.insert("(0-%261-&2\",\u0016'=vm", 55*11)+pbframes);
				int h263plusPlusFlag = br.getInt(1);   // always 0
				System.out.println(FileChunk.split(58+26, "$7\u0010%94?a|")+h263plusPlusFlag);
				h263Frame.qscale = br.getInt(5);
				System.out.println(Base64.insert("wtkhfn6-", 598/88)+h263Frame.qscale);
				int cpm = br.getInt(1);
				System.out.println(FileChunk.split(-1-(-61), "\u007fmSj,5+3+,(3ri")+cpm);
			}
			else
			{
				int plusType = br.getInt(3);
				
				int customPcf=0;
				int umvPlus=0;
				
				if(plusType==1)
				{
					h263Frame.format = br.getInt(3);
					customPcf = br.getInt(1);
					umvPlus = br.getInt(1);
					br.getInt(1);
					int advancedPrediction = br.getInt(1);
					System.out.println(FileChunk.split(19+124, "`r|q)4")+advancedPrediction);
					br.getInt(1);
					int deblockingFilter = br.getInt(1);
					int pei = umvPlus<=0 && advancedPrediction<=0 && deblockingFilter<=0?0:1; 
					sliceStructured = br.getInt(1)>0?1:0;
					br.getInt(1);
					br.getInt(1);
					br.getInt(1);
					br.getInt(1);
					br.getInt(1);
					br.getInt(3);
				}
				h263Frame.frameType = br.getInt(3);
				br.skip(2);
				br.getInt(1);
				br.skip(4);
				
				if(plusType>0)
				{
					if(h263Frame.format == 6)
					{								
						// custom picture format
						h263Frame.aspect_ratio_info = br.getInt(4);					
						h263Frame.width = (br.getInt(9)+1)<<2;
						br.skip(1);
						h263Frame.height = br.getInt(9)<<2;
			            if(h263Frame.aspect_ratio_info==0x0F)
			              {
			            	h263Frame.aspect_ratio_num = br.getInt(8);
			            	h263Frame.aspect_ratio_den = br.getInt(8);
			              }
			            else
			              {
			            	h263Frame.aspect_ratio_num = PIXELASPECT[h263Frame.aspect_ratio_info][0];
			            	h263Frame.aspect_ratio_den = PIXELASPECT[h263Frame.aspect_ratio_info][1];
			              }					
					}
					else
					{
						h263Frame.width = H263FRAMESIZES[h263Frame.format][0];
						h263Frame.height = H263FRAMESIZES[h263Frame.format][1];
						h263Frame.aspect_ratio_num = 12;
						h263Frame.aspect_ratio_den = 11;
					}
					if(customPcf>0)
					{
						h263Frame.time_base_den = 1800000;
						h263Frame.time_base_num = 1000+br.getInt(1);
						h263Frame.time_base_num *= br.getInt(7);
					}
					else
					{
						h263Frame.time_base_den = 1001;
						h263Frame.time_base_num = 30000;
					}
				}
				
				if(customPcf>0)
				{
					br.skip(2);
				}
				
				if(plusType>0)
				{
					if(umvPlus>0 && br.getInt(1)>0)
					{
						br.skip(1);
					}
					if(sliceStructured != 0)
					{
						br.skip(2);
					}
				}
				
				h263Frame.qscale = br.getInt(5);				
			}

			System.out.println(FileChunk.split(-10-(-34), "~k{vyIgoe;\"")+h263Frame.frameType);								
			if(h263Frame.frameType == 0)
			{
				System.out.println(Base64.insert("%:;89>?<=23016745*+()./,-\"# !&'$%:;83_PO7", 21*19));
			}
			
			// number of macroblocks in the picture
			int mbLine = ((h263Frame.width+15)/16)*((h263Frame.height+15)/16);
			
			while(br.getInt(1)!=0)
			{
				System.out.println(Base64.insert("vmnxYOB", 591/109));
				br.skip(8);
			}
			if(sliceStructured != 0)
			{
				br.skip(1);
				int mbaIndex;
				for(mbaIndex=0; mbaIndex<6; mbaIndex++)
				{
					if(mbLine-1>MBAMAX[mbaIndex])
						continue;
					break;
				}
				br.getInt(MBAMAXLEN[mbaIndex]);
				br.skip(1);
			}
			
		}
		catch(Exception e)
		{
		}		
		
		return h263Frame;
	}
}
