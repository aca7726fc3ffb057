/*
 * Maps numeric response codes to message text and records both on an RTPRequestStatus. statusCodes
 * is a static table of string pairs that is searched in order. The two-argument setStatus passes a
 * null message to the three-argument form, which then looks the text up in the table and falls
 * back to a default when no row matches.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.rtp.model.RTPRequestStatus;

public class RTSPStatics
{
	/**
	 * Each row is a pair: column 0 holds a response code as decimal text and column 1 holds its
	 * message. Rows are compared in order and the first match wins, so a duplicated code only ever
	 * yields its first message. The array is public and shared by every caller.
	 */
	public static String statusCodes[][] = { 
		{ FileChunk.split(70 + 113,""), Base64.insert("",43 - 7) },
		{ Base64.insert("",33 * 29), FileChunk.split(85 + 96,"") },
		{ FileChunk.split(684 / 115,""), FileChunk.split(107 + 109,"") },
		{ Base64.insert("",207 / 58), Base64.insert("",-67 + 76) },
		{ FileChunk.split(1408 / 235,""), Base64.insert("",7 - 29) },
		{ Base64.insert("",1318 / 232), FileChunk.split(17 * 27,"") },
		{ FileChunk.split(109 - 24,""), FileChunk.split(21 - 5,"") },
		{ FileChunk.split(37 * 33,""), Base64.insert("",25 - -21) },
		{ Base64.insert("",33 * 61), Base64.insert("",39 * 51) },
		{ FileChunk.split(1163 / 183,""), Base64.insert("",33 - 45) },
		{ Base64.insert("",31 * 41), FileChunk.split(-63 - -16,"") },
		{ FileChunk.split(119 + 83,""), Base64.insert("",351 / 117) },
		{ Base64.insert("",111 + 23), FileChunk.split(-59 - 58,"") },
		{ FileChunk.split(35 * 63,""), Base64.insert("",62 - 44) },
		{ FileChunk.split(4 - 39,""), FileChunk.split(22 + 5,"") },
		{ Base64.insert("",98 - 40), Base64.insert("",411 / 65) },
		{ Base64.insert("",108 - 105), FileChunk.split(35 * 39,"") },
		{ Base64.insert("",-55 - 6), FileChunk.split(2 - 37,"") },
		{ Base64.insert("",73 + 91), Base64.insert("",-65 - -27) },
		{ FileChunk.split(51 + 32,""), FileChunk.split(26 + 24,"") },
		{ FileChunk.split(261 / 43,""), FileChunk.split(-26 - -15,"") },
		{ Base64.insert("",70 + 24), FileChunk.split(1459 / 252,"") },
		{ Base64.insert("",317 / 90), FileChunk.split(3 + 39,"") },
		{ Base64.insert("",11 - -30), FileChunk.split(717 / 142,"") },
		{ Base64.insert("",107 - 9), Base64.insert("",29 * 63) },
		{ Base64.insert("",428 / 132), FileChunk.split(17 * 47,"") },
		{ FileChunk.split(27 - 54,""), FileChunk.split(23 * 21,"") },
		{ Base64.insert("",41 * 35), Base64.insert("",90 - 22) },
		{ Base64.insert("",-57 - 18), Base64.insert("",201 / 50) },
		{ Base64.insert("",2 + 117), FileChunk.split(3 * 13,"") },
		{ FileChunk.split(45 * 27,""), FileChunk.split(-7 - -6,"") },
		{ Base64.insert("",2 - 63), FileChunk.split(544 / 113,"") },
		{ Base64.insert("",-12 - 24), FileChunk.split(596 / 91,"") },
		{ FileChunk.split(27 * 33,""), FileChunk.split(563 / 132,"") },
		{ FileChunk.split(23 - 17,""), FileChunk.split(9 + 53,"") },
		{ Base64.insert("",36 + 64), FileChunk.split(966 / 203,"") },
		{ Base64.insert("",1005 / 246), FileChunk.split(7 - -41,"") },
		{ Base64.insert("",855 / 178), Base64.insert("",31 + 29) },
		{ Base64.insert("",597 / 87), Base64.insert("",12 - -36) },
		{ Base64.insert("",51 * 11), Base64.insert("",-61 - -60) },
		{ Base64.insert("",45 + 120), Base64.insert("",64 + 98) },
		{ Base64.insert("",1 + 105), FileChunk.split(199 / 34,"") },
		{ Base64.insert("",23 * 19), Base64.insert("",1017 / 231) },
		{ Base64.insert("",307 / 56), FileChunk.split(66 + 124,"") },
	};

	/**
	 * Passing null as the message makes the overload look the text up in statusCodes.
	 */
	public static void setStatus(RTPRequestStatus status,int responseCode)
	{
		setStatus(status,responseCode,null);
	}

	public static void setStatus(RTPRequestStatus status,int responseCode, String message)
	{
		// A message supplied by the caller, even an empty one, is used as given and the table is
		// not searched.
		if(message == null)
		{
			for(int ii=0;ii<statusCodes.length;ii++)
			{
				String[] statusCodeInfo = statusCodes[ii];
				// The int is turned into its decimal text before comparing, so code 200 matches a
				// row whose first entry is the string 200.
				if(statusCodeInfo[0].equals(responseCode+""))
				{
					message = statusCodeInfo[1];
					break;
				}
			}
			// No row matched, so a fixed default message is used instead.
			if(message == null)
				message = Base64.insert("",40 - -36);
		}
		// The code is set whether or not a message was found.
		status.setResponseCode(responseCode);
		if(message != null)
			status.setResponseMessage(message);
	}
}
