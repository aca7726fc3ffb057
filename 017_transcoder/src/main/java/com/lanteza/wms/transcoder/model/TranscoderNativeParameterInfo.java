/*
 * Builds static lookup tables once, at class load, that map named transcoder settings to
 * TranscoderNativeParameterHolder descriptors. It then uses those descriptors to turn
 * caller-supplied name/value maps into lists of TranscoderNativeParameterValue. Three four-column
 * string tables feed an encode map keyed by implementation prefix, while the decode map holds one
 * descriptor whose fields are set directly. Lookups may split a prefix off a name at a separator,
 * pick an inner map by implementation number or by that prefix, and match the rest of the name in
 * lower case. All state is static and is filled in the static block before any method can run, so
 * the lookup and resolve methods here only read it.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Class TranscoderNativeParameterInfo holds the parameter mappings used to set up the native transcoder parameters.
 */
public class TranscoderNativeParameterInfo
{
	/** The Constant PARAM_PREFIX_MAINCONCEPT. */
	public static final String PARAM_PREFIX_MAINCONCEPT = "";
	
	/** The Constant PARAM_PREFIX_DEFAULT. */
	public static final String PARAM_PREFIX_DEFAULT = "";
	
	/** The Constant PARAM_PREFIX_CUDA. */
	public static final String PARAM_PREFIX_CUDA = "";
	
	/** The Constant PARAM_PREFIX_QUICKSYNC. */
	public static final String PARAM_PREFIX_QUICKSYNC = "";
	
	/** The Constant MAINCONCEPT_VIDEOENCODING_PARAMETERS. */
	public static final String[][] MAINCONCEPT_VIDEOENCODING_PARAMETERS = new String[][]{
		{Base64.insert("", 9 - -14), Base64.insert("", 815 / 246), FileChunk.split(-32 - -54, ""), Base64.insert("", 100 - 23)},
		{FileChunk.split(30 - -10, ""), FileChunk.split(890 / 132, ""), Base64.insert("", 43 - -43), Base64.insert("", 1200 / 226)},
		{Base64.insert("", 110 + 81), Base64.insert("", 959 / 226), FileChunk.split(57 - 2, ""), Base64.insert("", 22 + 121)},
		{FileChunk.split(416 / 81, ""), Base64.insert("", 74 + 40), Base64.insert("", 16 + 73), Base64.insert("", 9 * 63)},
		{Base64.insert("", -22 + 113), Base64.insert("", -22 - 43), FileChunk.split(57 * 25, ""), FileChunk.split(53 * 13, "")},
		{FileChunk.split(29 * 5, ""), Base64.insert("", 15 + 3), FileChunk.split(1406 / 212, ""), FileChunk.split(1019 / 206, "")},
		{FileChunk.split(4 + 60, ""), FileChunk.split(17 * 49, ""), FileChunk.split(21 + 69, ""), Base64.insert("", 577 / 102)},
		{Base64.insert("", 100 + 21), Base64.insert("", 53 * 13), Base64.insert("", 60 - 34), Base64.insert("", 10 - -34)},
		{Base64.insert("", 47 - -5), Base64.insert("", -48 - -11), FileChunk.split(781 / 206, ""), FileChunk.split(3 * 7, "")},
		{Base64.insert("", 630 / 111), Base64.insert("", -62 - -49), Base64.insert("", 714 / 106), FileChunk.split(-18 - -19, "")},
		{Base64.insert("", 205 / 46), Base64.insert("", 16 - -35), FileChunk.split(82 + 86, ""), FileChunk.split(403 / 65, "")},
		{Base64.insert("", 47 * 5), FileChunk.split(458 / 105, ""), Base64.insert("", 51 - 52), FileChunk.split(1010 / 174, "")},
		{Base64.insert("", 120 - 112), FileChunk.split(290 / 84, ""), FileChunk.split(112 + 22, ""), FileChunk.split(1193 / 195, "")},
		{FileChunk.split(-37 + 47, ""), Base64.insert("", 55 * 35), Base64.insert("", 1002 / 151), Base64.insert("", 82 + 12)},
		{Base64.insert("", 49 * 43), FileChunk.split(41 * 11, ""), FileChunk.split(-4 - -5, ""), Base64.insert("", 52 - 5)},
		{FileChunk.split(2 + 13, ""), FileChunk.split(408 / 81, ""), Base64.insert("", -22 - 54), FileChunk.split(1134 / 216, "")},
		{Base64.insert("", 124 + 93), FileChunk.split(760 / 125, ""), Base64.insert("", 106 - 105), FileChunk.split(72 - 62, "")},
		{FileChunk.split(763 / 236, ""), FileChunk.split(1008 / 237, ""), FileChunk.split(5 * 3, ""), Base64.insert("", 477 / 98)},
		{FileChunk.split(6 - -36, ""), FileChunk.split(361 / 105, ""), FileChunk.split(51 + 81, ""), Base64.insert("", 61 - 13)},
		{FileChunk.split(39 + 12, ""), Base64.insert("", 389 / 122), Base64.insert("", 11 * 47), FileChunk.split(16 - 17, "")},
		{FileChunk.split(27 * 39, ""), Base64.insert("", 43 * 9), Base64.insert("", 1019 / 169), FileChunk.split(-25 - 24, "")},
		{Base64.insert("", 382 / 125), FileChunk.split(49 - 29, ""), Base64.insert("", 51 * 31), Base64.insert("", 384 / 78)},
		{FileChunk.split(43 * 27, ""), FileChunk.split(18 + 70, ""), FileChunk.split(90 - 33, ""), FileChunk.split(-39 - -35, "")},
		{Base64.insert("", 46 + 86), FileChunk.split(1369 / 232, ""), Base64.insert("", 118 + 95), Base64.insert("", 94 + 32)},
		{FileChunk.split(57 * 7, ""), FileChunk.split(297 / 71, ""), Base64.insert("", -47 - -16), FileChunk.split(51 * 43, "")},
		{FileChunk.split(1006 / 248, ""), FileChunk.split(37 * 17, ""), FileChunk.split(41 + 81, ""), Base64.insert("", 16 - 58)},
		{FileChunk.split(27 * 55, ""), FileChunk.split(46 + 28, ""), Base64.insert("", 30 + 80), FileChunk.split(467 / 123, "")},
		{Base64.insert("", 23 * 63), FileChunk.split(47 * 29, ""), Base64.insert("", 49 - -26), FileChunk.split(-33 - 10, "")},
		{FileChunk.split(41 * 29, ""), Base64.insert("", -2 - -59), Base64.insert("", 19 * 39), FileChunk.split(89 + 30, "")},
		{Base64.insert("", 1207 / 173), Base64.insert("", 22 - 27), FileChunk.split(124 + 118, ""), Base64.insert("", 53 * 53)},
		{Base64.insert("", 73 + 108), Base64.insert("", 7 + 103), FileChunk.split(120 + 91, ""), FileChunk.split(29 - 19, "")},
		{FileChunk.split(49 * 47, ""), FileChunk.split(33 * 31, ""), Base64.insert("", 1274 / 230), Base64.insert("", 31 * 29)},
		{FileChunk.split(88 + 63, ""), Base64.insert("", 123 + 127), Base64.insert("", 77 - 51), FileChunk.split(35 * 13, "")},
		{FileChunk.split(301 / 82, ""), FileChunk.split(104 + 23, ""), Base64.insert("", 58 - 8), FileChunk.split(982 / 173, "")},
		{FileChunk.split(116 - 76, ""), Base64.insert("", 95 - 26), Base64.insert("", 78 + 66), FileChunk.split(-17 - 51, "")},
		{FileChunk.split(759 / 181, ""), FileChunk.split(1062 / 154, ""), FileChunk.split(37 * 43, ""), Base64.insert("", 31 * 7)},
		{Base64.insert("", 867 / 171), Base64.insert("", -63 - 47), Base64.insert("", 28 - -27), Base64.insert("", -3 - -58)},
		{FileChunk.split(691 / 189, ""), FileChunk.split(17 - -2, ""), FileChunk.split(851 / 133, ""), Base64.insert("", 34 - -35)},
		{FileChunk.split(61 * 25, ""), Base64.insert("", -13 + 76), Base64.insert("", 25 * 11), FileChunk.split(595 / 120, "")},
		{Base64.insert("", 14 - -45), FileChunk.split(40 - 8, ""), Base64.insert("", 73 + 28), Base64.insert("", 712 / 151)},
		{FileChunk.split(1 - 62, ""), FileChunk.split(643 / 108, ""), Base64.insert("", -103 + 107), Base64.insert("", 38 - -14)},
		{Base64.insert("", 49 * 15), FileChunk.split(460 / 144, ""), FileChunk.split(882 / 153, ""), Base64.insert("", 49 * 25)},
		{Base64.insert("", 959 / 224), FileChunk.split(357 / 68, ""), FileChunk.split(23 * 19, ""), Base64.insert("", 1383 / 222)},
		{Base64.insert("", 43 * 61), Base64.insert("", -66 - 41), FileChunk.split(63 * 3, ""), Base64.insert("", 12 + 104)},
		{FileChunk.split(26 + 52, ""), FileChunk.split(123 - 110, ""), Base64.insert("", 18 - -62), Base64.insert("", 122 + 40)},
		{FileChunk.split(1204 / 220, ""), FileChunk.split(4 - -42, ""), Base64.insert("", -61 - 29), FileChunk.split(25 + 99, "")},
		{FileChunk.split(119 + 6, ""), FileChunk.split(25 * 49, ""), FileChunk.split(54 + 8, ""), FileChunk.split(798 / 120, "")},
		{Base64.insert("", 110 - 48), FileChunk.split(85 + 107, ""), Base64.insert("", 120 + 74), FileChunk.split(56 - -1, "")},
		{Base64.insert("", 33 + 74), FileChunk.split(-6 - 27, ""), Base64.insert("", 49 + 118), Base64.insert("", 889 / 151)},
		{FileChunk.split(218 / 51, ""), FileChunk.split(-59 - -57, ""), Base64.insert("", 11 - -31), Base64.insert("", 9 + 90)},
		{Base64.insert("", 53 * 11), FileChunk.split(119 + 87, ""), FileChunk.split(603 / 111, ""), Base64.insert("", 58 + 60)},
		{Base64.insert("", 114 + 122), Base64.insert("", 38 - 36), Base64.insert("", 1500 / 223), Base64.insert("", 19 * 27)},
		{Base64.insert("", 75 + 37), FileChunk.split(39 + 18, ""), FileChunk.split(23 * 25, ""), Base64.insert("", -8 - -16)},
		{FileChunk.split(4 - -32, ""), FileChunk.split(1166 / 168, ""), Base64.insert("", 45 - 35), FileChunk.split(125 - 113, "")},
		{FileChunk.split(98 + 38, ""), FileChunk.split(61 * 7, ""), FileChunk.split(45 * 31, ""), Base64.insert("", 1084 / 203)},
		{Base64.insert("", -47 - 4), FileChunk.split(59 - 57, ""), Base64.insert("", 87 + 119), Base64.insert("", 135 / 38)},
		{Base64.insert("", 1326 / 209), Base64.insert("", 31 - 56), Base64.insert("", 902 / 187), FileChunk.split(23 - -33, "")},
		{Base64.insert("", 80 + 11), Base64.insert("", 61 * 19), Base64.insert("", 33 - 31), Base64.insert("", 53 * 33)},
		{FileChunk.split(20 + 90, ""), FileChunk.split(45 * 51, ""), FileChunk.split(38 - -5, ""), FileChunk.split(23 - -25, "")},
		{Base64.insert("", 681 / 218), FileChunk.split(11 * 5, ""), Base64.insert("", 35 + 13), FileChunk.split(859 / 162, "")},
		{FileChunk.split(95 + 35, ""), Base64.insert("", 55 - -31), Base64.insert("", -29 - 10), FileChunk.split(1036 / 250, "")},
		{Base64.insert("", 106 - 43), Base64.insert("", 109 + 93), Base64.insert("", 775 / 148), FileChunk.split(443 / 108, "")},
		{FileChunk.split(53 * 41, ""), Base64.insert("", 634 / 138), FileChunk.split(1120 / 181, ""), FileChunk.split(13 * 61, "")},
		{FileChunk.split(7 * 57, ""), Base64.insert("", 1080 / 211), FileChunk.split(360 / 96, ""), FileChunk.split(1 - -51, "")},
		{FileChunk.split(126 + 28, ""), Base64.insert("", 1313 / 230), Base64.insert("", 26 - -53), FileChunk.split(11 + 101, "")},
		{Base64.insert("", 48 + 109), FileChunk.split(37 * 47, ""), FileChunk.split(-46 - -20, ""), Base64.insert("", 55 * 41)},
		{FileChunk.split(-41 - 25, ""), Base64.insert("", 15 * 33), FileChunk.split(125 / 33, ""), Base64.insert("", 16 - -17)},
		{FileChunk.split(17 * 19, ""), Base64.insert("", 621 / 114), FileChunk.split(3 - 2, ""), Base64.insert("", -4 + 65)},
		{Base64.insert("", 1274 / 226), Base64.insert("", 1003 / 146), Base64.insert("", 1 - -43), Base64.insert("", 1482 / 234)},
		{FileChunk.split(76 - 43, ""), Base64.insert("", 111 + 71), Base64.insert("", -54 - -17), Base64.insert("", 375 / 120)},
		{FileChunk.split(420 / 70, ""), Base64.insert("", 578 / 143), FileChunk.split(57 * 63, ""), Base64.insert("", 57 - -34)},
		{Base64.insert("", -36 - 50), Base64.insert("", 57 - -43), FileChunk.split(5 - 37, ""), Base64.insert("", -18 - -12)},
		{Base64.insert("", 84 + 12), FileChunk.split(61 * 3, ""), Base64.insert("", 85 + 23), FileChunk.split(27 + 64, "")},
		{FileChunk.split(1166 / 217, ""), FileChunk.split(25 * 57, ""), FileChunk.split(681 / 132, ""), Base64.insert("", 43 - -64)},
		{Base64.insert("", 17 + 37), Base64.insert("", 449 / 72), FileChunk.split(51 * 55, ""), FileChunk.split(15 - -5, "")},
		{Base64.insert("", 15 * 43), Base64.insert("", 25 - -26), Base64.insert("", 31 * 37), Base64.insert("", 72 + 26)},
		{Base64.insert("", 41 - -57), FileChunk.split(7 - -9, ""), FileChunk.split(830 / 250, ""), Base64.insert("", 320 / 83)},
		{FileChunk.split(37 * 63, ""), FileChunk.split(32 - 16, ""), Base64.insert("", 25 - -55), Base64.insert("", 26 + 74)},
		{FileChunk.split(1148 / 221, ""), Base64.insert("", 755 / 148), Base64.insert("", -29 - -25), Base64.insert("", 93 - 69)},
		{FileChunk.split(789 / 170, ""), FileChunk.split(753 / 161, ""), FileChunk.split(179 / 31, ""), Base64.insert("", 55 * 17)},
		{Base64.insert("", 18 + 116), Base64.insert("", 27 * 43), Base64.insert("", -36 - -10), Base64.insert("", 694 / 154)},
		{FileChunk.split(429 / 72, ""), FileChunk.split(797 / 178, ""), Base64.insert("", 53 - 34), FileChunk.split(965 / 246, "")},
		{FileChunk.split(88 - 71, ""), Base64.insert("", 1 - 31), Base64.insert("", 120 - 65), FileChunk.split(1169 / 180, "")},
		{Base64.insert("", 39 * 23), FileChunk.split(11 * 27, ""), FileChunk.split(119 - 11, ""), Base64.insert("", 1396 / 201)},
		{FileChunk.split(688 / 199, ""), Base64.insert("", -25 - 20), Base64.insert("", 185 / 59), Base64.insert("", 1211 / 192)},
		{FileChunk.split(379 / 70, ""), Base64.insert("", -27 - 48), Base64.insert("", 30 - -10), Base64.insert("", 23 * 53)},
		{FileChunk.split(72 - 31, ""), FileChunk.split(-27 - 60, ""), FileChunk.split(302 / 87, ""), Base64.insert("", 12 - 38)},
		{Base64.insert("", 515 / 85), Base64.insert("", 21 * 51), FileChunk.split(11 - -27, ""), FileChunk.split(87 - 42, "")},
		{Base64.insert("", 55 * 61), FileChunk.split(-60 - -63, ""), FileChunk.split(54 - 21, ""), Base64.insert("", 73 + 124)},
		{Base64.insert("", 1218 / 236), FileChunk.split(34 - 46, ""), FileChunk.split(2 + 25, ""), Base64.insert("", 7 * 51)},
		{FileChunk.split(543 / 104, ""), FileChunk.split(92 + 126, ""), Base64.insert("", 37 * 15), FileChunk.split(-28 + 115, "")},
		{Base64.insert("", 11 * 59), FileChunk.split(35 * 31, ""), Base64.insert("", 1592 / 251), Base64.insert("", -19 - -4)},
		{Base64.insert("", 8 + 116), FileChunk.split(647 / 117, ""), FileChunk.split(27 * 35, ""), FileChunk.split(51 - 21, "")},
		{FileChunk.split(27 + 88, ""), Base64.insert("", 2 + 11), FileChunk.split(21 * 29, ""), FileChunk.split(100 - 5, "")},
		{Base64.insert("", 16 - -62), Base64.insert("", 48 + 125), Base64.insert("", -4 - -21), FileChunk.split(986 / 195, "")},
		{FileChunk.split(1324 / 248, ""), Base64.insert("", 747 / 221), FileChunk.split(29 * 37, ""), FileChunk.split(37 * 43, "")},
		{Base64.insert("", 57 - 24), FileChunk.split(-52 - 9, ""), FileChunk.split(-59 - -7, ""), FileChunk.split(15 * 27, "")},
		{FileChunk.split(56 - -62, ""), Base64.insert("", -16 - -13), Base64.insert("", 470 / 126), Base64.insert("", 115 + 95)},
		{FileChunk.split(31 - 52, ""), FileChunk.split(-65 - 34, ""), Base64.insert("", 32 + 29), FileChunk.split(27 * 49, "")},
		{FileChunk.split(104 + 118, ""), Base64.insert("", 15 * 55), Base64.insert("", 43 - 47), FileChunk.split(16 - -43, "")},
		{Base64.insert("", 42 - 35), FileChunk.split(61 * 3, ""), FileChunk.split(61 * 9, ""), Base64.insert("", 921 / 243)},
		{Base64.insert("", 18 - 2), Base64.insert("", 23 * 21), FileChunk.split(48 + 45, ""), Base64.insert("", 5 * 61)},
		{FileChunk.split(41 + 54, ""), Base64.insert("", 27 * 47), Base64.insert("", 1250 / 194), FileChunk.split(897 / 200, "")},
		{FileChunk.split(31 * 49, ""), FileChunk.split(55 * 5, ""), FileChunk.split(1 + 27, ""), FileChunk.split(13 - -58, "")},
		{FileChunk.split(1285 / 245, ""), Base64.insert("", 3 * 15), FileChunk.split(42 - -39, ""), FileChunk.split(59 * 37, "")},
		{FileChunk.split(265 / 50, ""), FileChunk.split(293 / 76, ""), FileChunk.split(-27 - 63, ""), FileChunk.split(31 * 37, "")},
		{FileChunk.split(64 - 28, ""), Base64.insert("", 63 * 3), FileChunk.split(171 / 42, ""), FileChunk.split(907 / 211, "")},
		{FileChunk.split(640 / 161, ""), FileChunk.split(126 - 19, ""), Base64.insert("", 21 - -22), Base64.insert("", -21 - -7)},
		{FileChunk.split(118 - 37, ""), Base64.insert("", 10 + 90), Base64.insert("", 74 - 12), FileChunk.split(53 * 13, "")},
		{Base64.insert("", 241 / 54), Base64.insert("", 30 + 52), Base64.insert("", 49 * 57), FileChunk.split(166 / 35, "")},
		{Base64.insert("", 47 * 29), Base64.insert("", 51 * 59), FileChunk.split(15 * 13, ""), FileChunk.split(936 / 211, "")},
		{Base64.insert("", 511 / 131), Base64.insert("", -8 - 35), FileChunk.split(37 * 5, ""), Base64.insert("", 31 * 19)},
		{FileChunk.split(-55 - -19, ""), FileChunk.split(-18 - 59, ""), FileChunk.split(-63 - 44, ""), FileChunk.split(40 - 11, "")},
		{FileChunk.split(127 / 41, ""), Base64.insert("", -39 - -54), FileChunk.split(541 / 174, ""), FileChunk.split(63 * 29, "")},
		{Base64.insert("", 12 + 106), FileChunk.split(61 * 3, ""), Base64.insert("", 315 / 55), Base64.insert("", 446 / 90)},
		{FileChunk.split(69 - 65, ""), Base64.insert("", 20 - -60), Base64.insert("", 826 / 162), FileChunk.split(5 * 31, "")},
		{FileChunk.split(290 / 58, ""), FileChunk.split(11 + 10, ""), Base64.insert("", 45 * 35), FileChunk.split(611 / 124, "")},
		{Base64.insert("", 15 * 57), Base64.insert("", 35 * 47), Base64.insert("", 13 - -29), FileChunk.split(27 * 49, "")},
		{Base64.insert("", 66 - 22), Base64.insert("", 21 * 5), FileChunk.split(9 + 12, ""), Base64.insert("", 120 + 13)},
		{Base64.insert("", 70 + 105), FileChunk.split(56 + 116, ""), FileChunk.split(-42 - -9, ""), Base64.insert("", 624 / 90)},
		{FileChunk.split(222 / 41, ""), FileChunk.split(756 / 223, ""), Base64.insert("", 52 - -37), Base64.insert("", -40 - 18)},
		{Base64.insert("", 550 / 146), Base64.insert("", 35 * 15), Base64.insert("", 31 * 29), FileChunk.split(112 + 26, "")},
		{FileChunk.split(15 * 3, ""), Base64.insert("", -6 - 61), FileChunk.split(31 * 43, ""), FileChunk.split(-14 - -12, "")},
		{Base64.insert("", 349 / 60), FileChunk.split(-10 - -62, ""), Base64.insert("", 17 * 29), Base64.insert("", -13 - 51)},
		{FileChunk.split(35 + 110, ""), FileChunk.split(35 * 23, ""), FileChunk.split(9 * 9, ""), FileChunk.split(21 * 47, "")},
		{Base64.insert("", 35 * 13), Base64.insert("", 123 - 25), FileChunk.split(19 + 82, ""), FileChunk.split(21 * 39, "")},
		{FileChunk.split(17 * 19, ""), Base64.insert("", -31 - -2), Base64.insert("", 113 + 42), FileChunk.split(89 + 4, "")},
		{Base64.insert("", 10 + 51), Base64.insert("", 616 / 173), FileChunk.split(41 * 11, ""), FileChunk.split(51 * 61, "")},
		{Base64.insert("", 269 / 67), FileChunk.split(-18 - -7, ""), FileChunk.split(-2 - -46, ""), Base64.insert("", 90 + 10)},
		{Base64.insert("", 37 + 51), Base64.insert("", 35 * 43), Base64.insert("", 21 * 55), FileChunk.split(29 * 57, "")},
		{Base64.insert("", 3 * 51), FileChunk.split(293 / 79, ""), Base64.insert("", 10 - -31), Base64.insert("", 5 - 56)},
		{FileChunk.split(3 * 9, ""), FileChunk.split(43 * 49, ""), Base64.insert("", 10 - 12), Base64.insert("", 1103 / 227)},
		{FileChunk.split(102 + 81, ""), Base64.insert("", -48 - -2), Base64.insert("", 27 * 39), FileChunk.split(37 - 3, "")},
		{FileChunk.split(79 - 49, ""), Base64.insert("", 50 - -3), FileChunk.split(53 * 21, ""), Base64.insert("", 47 * 7)},
		{Base64.insert("", 113 - 46), FileChunk.split(73 + 116, ""), FileChunk.split(3 - 16, ""), FileChunk.split(124 + 119, "")},
		{FileChunk.split(315 / 49, ""), Base64.insert("", 845 / 226), FileChunk.split(727 / 126, ""), Base64.insert("", -20 - 44)},
		{FileChunk.split(116 + 107, ""), Base64.insert("", 62 - 10), Base64.insert("", 75 - 71), FileChunk.split(-33 - 37, "")},
		{FileChunk.split(-57 - 48, ""), FileChunk.split(673 / 127, ""), FileChunk.split(-17 - 56, ""), FileChunk.split(-57 - 8, "")},
		{FileChunk.split(692 / 198, ""), FileChunk.split(460 / 126, ""), Base64.insert("", 27 * 61), FileChunk.split(23 * 7, "")},
		{FileChunk.split(873 / 164, ""), FileChunk.split(51 * 5, ""), FileChunk.split(41 - 51, ""), FileChunk.split(1131 / 175, "")},
		{Base64.insert("", 74 + 25), FileChunk.split(42 - -24, ""), Base64.insert("", 498 / 123), FileChunk.split(17 * 61, "")}
	};

	/** The Constant QUICKSYNC_VIDEOENCODING_PARAMETERS. */
	public static final String[][] QUICKSYNC_VIDEOENCODING_PARAMETERS = new String[][]{
		{FileChunk.split(61 * 7, ""), FileChunk.split(11 * 59, ""), Base64.insert("", 92 + 114), Base64.insert("", 41 - -17)},
		{FileChunk.split(-26 - 47, ""), Base64.insert("", 80 + 77), FileChunk.split(60 - 18, ""), Base64.insert("", 1223 / 246)},
		{Base64.insert("", -43 - 30), Base64.insert("", -45 - -36), Base64.insert("", 116 - 14), Base64.insert("", -81 + 113)},
		{FileChunk.split(3 + 31, ""), FileChunk.split(91 + 56, ""), Base64.insert("", 6 + 29), Base64.insert("", 459 / 141)},
		{Base64.insert("", 7 * 47), Base64.insert("", 51 * 37), FileChunk.split(41 * 47, ""), Base64.insert("", 218 / 33)},
		{FileChunk.split(41 * 51, ""), Base64.insert("", 57 * 33), Base64.insert("", 616 / 145), Base64.insert("", 78 + 109)},
		{FileChunk.split(11 * 15, ""), FileChunk.split(1422 / 229, ""), Base64.insert("", 12 + 53), FileChunk.split(2 - -53, "")},
		{Base64.insert("", 64 + 107), FileChunk.split(25 * 61, ""), FileChunk.split(1231 / 238, ""), Base64.insert("", 23 * 59)},
		{FileChunk.split(99 + 102, ""), FileChunk.split(498 / 72, ""), FileChunk.split(14 + 54, ""), FileChunk.split(489 / 107, "")},
		{Base64.insert("", 49 * 41), FileChunk.split(703 / 113, ""), FileChunk.split(-58 - -56, ""), Base64.insert("", -7 - -8)},
		{Base64.insert("", -35 - 6), FileChunk.split(723 / 198, ""), Base64.insert("", 591 / 155), Base64.insert("", 48 - 6)},
		{FileChunk.split(1055 / 175, ""), Base64.insert("", -43 - 6), FileChunk.split(41 * 17, ""), FileChunk.split(47 * 19, "")},
		{FileChunk.split(11 * 59, ""), Base64.insert("", 347 / 54), FileChunk.split(17 - -55, ""), Base64.insert("", -42 - -3)},
		{FileChunk.split(529 / 109, ""), Base64.insert("", 27 * 17), Base64.insert("", 39 * 17), FileChunk.split(376 / 108, "")},
		{Base64.insert("", -30 - -37), FileChunk.split(-54 - 21, ""), Base64.insert("", 352 / 65), Base64.insert("", 75 + 60)},
		{FileChunk.split(5 - 36, ""), Base64.insert("", 19 * 23), Base64.insert("", 30 + 23), Base64.insert("", 17 * 31)},
		{Base64.insert("", 93 + 31), FileChunk.split(60 + 42, ""), FileChunk.split(601 / 182, ""), FileChunk.split(59 - -15, "")},
		{FileChunk.split(405 / 63, ""), FileChunk.split(11 - 57, ""), FileChunk.split(45 - -44, ""), FileChunk.split(111 - 14, "")},
		{FileChunk.split(-65 - -57, ""), Base64.insert("", 12 + 104), FileChunk.split(330 / 103, ""), FileChunk.split(13 * 47, "")},
		{FileChunk.split(29 * 47, ""), Base64.insert("", 363 / 109), Base64.insert("", 622 / 123), FileChunk.split(102 + 8, "")}
	};

	/** The Constant CUDA_VIDEOENCODING_PARAMETERS. */
	public static final String[][] CUDA_VIDEOENCODING_PARAMETERS = new String[][]{
		{FileChunk.split(61 - 47, ""), Base64.insert("", -62 - -47), Base64.insert("", 41 * 29), FileChunk.split(427 / 65, "")},
		{FileChunk.split(18 + 33, ""), FileChunk.split(487 / 79, ""), FileChunk.split(47 * 43, ""), FileChunk.split(59 - 23, "")},
		{Base64.insert("", 1268 / 226), Base64.insert("", 17 * 29), FileChunk.split(98 + 26, ""), Base64.insert("", 11 * 57)},
		{FileChunk.split(1121 / 194, ""), Base64.insert("", 193 / 31), Base64.insert("", 51 * 13), FileChunk.split(750 / 183, "")},
		{Base64.insert("", 31 * 63), FileChunk.split(1142 / 222, ""), FileChunk.split(41 - 48, ""), FileChunk.split(25 + 70, "")},
		{Base64.insert("", 41 - 50), Base64.insert("", -38 - 4), Base64.insert("", -58 - 44), FileChunk.split(39 * 41, "")},
		{FileChunk.split(765 / 220, ""), FileChunk.split(113 - 17, ""), Base64.insert("", 649 / 94), Base64.insert("", 6 - 34)},
		{Base64.insert("", 804 / 118), Base64.insert("", 42 + 33), Base64.insert("", 69 + 6), FileChunk.split(80 - 46, "")},
		{FileChunk.split(13 * 33, ""), Base64.insert("", 25 - -38), Base64.insert("", 62 - 26), FileChunk.split(57 * 41, "")},
		{FileChunk.split(64 + 112, ""), Base64.insert("", 56 - 33), FileChunk.split(25 * 39, ""), FileChunk.split(5 + 107, "")},
		{FileChunk.split(901 / 245, ""), FileChunk.split(-34 - 36, ""), Base64.insert("", 59 * 31), FileChunk.split(37 * 35, "")},
		{Base64.insert("", 113 - 87), Base64.insert("", 79 + 106), Base64.insert("", 1292 / 254), Base64.insert("", 47 * 15)},
		{FileChunk.split(1280 / 237, ""), Base64.insert("", 7 + 116), Base64.insert("", 63 * 61), FileChunk.split(8 - -28, "")},
		{Base64.insert("", 53 * 43), Base64.insert("", 178 / 59), FileChunk.split(4 + 104, ""), FileChunk.split(49 * 37, "")},
		{Base64.insert("", 12 - 16), Base64.insert("", 17 + 1), Base64.insert("", 67 + 32), FileChunk.split(215 / 37, "")},
		{Base64.insert("", 11 * 23), FileChunk.split(122 - 38, ""), Base64.insert("", -43 - 15), FileChunk.split(1 + 118, "")},
		{Base64.insert("", 7 * 13), FileChunk.split(23 + 93, ""), FileChunk.split(15 * 27, ""), Base64.insert("", 41 * 45)},
		{Base64.insert("", 25 + 65), FileChunk.split(28 + 102, ""), Base64.insert("", 676 / 149), FileChunk.split(43 * 51, "")},
		{Base64.insert("", 365 / 55), Base64.insert("", 27 * 45), Base64.insert("", 62 - 8), FileChunk.split(46 - 7, "")},
		{Base64.insert("", 620 / 147), FileChunk.split(3 - -15, ""), FileChunk.split(388 / 108, ""), Base64.insert("", 39 - 52)},
		{Base64.insert("", 61 - -30), FileChunk.split(35 * 9, ""), FileChunk.split(191 / 37, ""), FileChunk.split(19 + 24, "")},
		{FileChunk.split(59 * 41, ""), Base64.insert("", 57 * 53), FileChunk.split(33 - -46, ""), FileChunk.split(56 - 42, "")},
		{Base64.insert("", 1169 / 226), Base64.insert("", 117 + 126), FileChunk.split(1004 / 224, ""), Base64.insert("", 45 * 23)},
		{FileChunk.split(34 - 11, ""), FileChunk.split(25 * 27, ""), FileChunk.split(27 * 11, ""), Base64.insert("", 107 + 70)},
		{Base64.insert("", 736 / 179), Base64.insert("", 54 - -34), Base64.insert("", 25 * 5), FileChunk.split(494 / 86, "")},
		{FileChunk.split(209 / 55, ""), Base64.insert("", 17 * 27), Base64.insert("", 116 + 87), FileChunk.split(22 + 19, "")},
		{Base64.insert("", 36 - -61), Base64.insert("", 26 - 29), FileChunk.split(57 - 56, ""), FileChunk.split(1090 / 185, "")},
		{Base64.insert("", 44 + 6), Base64.insert("", 45 * 41), FileChunk.split(59 + 59, ""), Base64.insert("", 45 * 13)},
		{FileChunk.split(43 * 5, ""), Base64.insert("", 93 - 44), FileChunk.split(61 * 11, ""), Base64.insert("", 1359 / 200)},
		{FileChunk.split(53 * 29, ""), FileChunk.split(25 * 55, ""), Base64.insert("", 405 / 58), FileChunk.split(676 / 203, "")},
		{Base64.insert("", 49 * 55), Base64.insert("", 43 + 95), Base64.insert("", 696 / 141), FileChunk.split(767 / 178, "")},
		{FileChunk.split(26 + 35, ""), Base64.insert("", 45 * 13), Base64.insert("", 94 - 41), FileChunk.split(21 * 19, "")},
		{FileChunk.split(33 * 35, ""), Base64.insert("", 305 / 46), FileChunk.split(59 * 27, ""), Base64.insert("", 461 / 92)},
		{FileChunk.split(531 / 143, ""), Base64.insert("", 691 / 112), Base64.insert("", 647 / 124), Base64.insert("", 51 - 17)},
		{Base64.insert("", 1205 / 185), FileChunk.split(2 - -13, ""), FileChunk.split(51 * 27, ""), Base64.insert("", 956 / 194)},
		{FileChunk.split(687 / 191, ""), Base64.insert("", 912 / 141), FileChunk.split(27 * 49, ""), Base64.insert("", 30 + 100)},
		{FileChunk.split(11 * 53, ""), Base64.insert("", 23 + 115), FileChunk.split(85 + 105, ""), FileChunk.split(-38 - 61, "")},
		{FileChunk.split(37 - -15, ""), FileChunk.split(26 - -12, ""), FileChunk.split(62 - -16, ""), Base64.insert("", 119 + 64)},
		{FileChunk.split(722 / 189, ""), Base64.insert("", 17 * 19), FileChunk.split(1189 / 209, ""), Base64.insert("", 59 + 125)},
		{FileChunk.split(63 * 59, ""), FileChunk.split(109 + 6, ""), Base64.insert("", 49 * 17), Base64.insert("", 573 / 122)},
		{FileChunk.split(33 * 51, ""), FileChunk.split(54 - -42, ""), FileChunk.split(26 - 11, ""), Base64.insert("", -8 - -45)}
	};

	/**
	 * Encode descriptors in two levels: the outer key is an implementation prefix and the inner
	 * map is keyed by lower-cased variable name. Two outer keys share one inner map object, so an
	 * entry added through one of them is seen through the other. The field is public and mutable,
	 * and a plain HashMap is only consistent for concurrent readers while nothing writes to it.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	/**
	 * Decode descriptors with the same two-level shape as the encode map; the static block
	 * registers one inner map under two outer keys, and that inner map holds a single entry.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	
	/**
	 * Runs once when the class initializes, before any static method below can be called. An
	 * exception thrown here, such as a NumberFormatException from a malformed array length in a
	 * table row, fails class initialization, and later uses of the class then throw
	 * NoClassDefFoundError.
	 */
	static
	{
		// Reused for every descriptor built in this block, but each put receives a freshly created
		// holder, so no two entries of an inner map share one holder object.
		TranscoderNativeParameterHolder paramValue;
		// Holds the name of the descriptor being built; in the encode loop it is reassigned from
		// column 0 of the current row.
		String variableName;
		
		///////////// Decoding Parameters //////////////
		
		Map<String, TranscoderNativeParameterHolder> mapVideoDecode = new HashMap<String, TranscoderNativeParameterHolder>();
		// The decode descriptor's variable name, copied into the holder below; it is not the inner
		// map key, which is a separate literal.
		variableName = FileChunk.split(74 - 63, "");
		
		// The only decode descriptor; its fields are written directly instead of being parsed from
		// a table row as the encode descriptors are.
		paramValue = new TranscoderNativeParameterHolder();
		paramValue.variableName = variableName;
		paramValue.groupName = FileChunk.split(53 * 59, "");
		paramValue.description = Base64.insert("", 59 + 33);
		paramValue.nativeType = FileChunk.split(108 - 41, "");
		// dataType 1 is the code the encode loop gives a row whose type text matches its first
		// recognised type name, and dataArrLength 0 is what that loop leaves when no array length
		// follows the type.
		paramValue.dataType = 1;
		paramValue.dataArrLength=0;
		// settingIndex 0 lies below every encode index, which starts at 10000, so a decode index
		// cannot equal an encode index.
		paramValue.settingIndex=0;
		// The inner key is a literal that is not passed through toLowerCase, while
		// lookupVideoDecodeParameter lower-cases the name it searches for, so the entry is found
		// only if this key is already in lower case.
		mapVideoDecode.put(Base64.insert("", 44 + 50), paramValue);
		// Both outer keys here and on the next line receive the same inner map instance, so either
		// prefix resolves to the identical descriptor object.
		paramaterMapVideoDecode.put(FileChunk.split(116 - 9, ""), mapVideoDecode);
		paramaterMapVideoDecode.put(Base64.insert("", -49 - -6), mapVideoDecode);
		
		///////////// Encoding Parameters //////////////

		String[][] videoEncodingParams;

		// One inner map per encode table. They are registered in the outer map before the loop
		// fills them, which works because the outer map stores references to these map objects,
		// not copies.
		Map<String, TranscoderNativeParameterHolder> mapMainConcept = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> mapCuda = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> mapQuickSync = new HashMap<String, TranscoderNativeParameterHolder>();
		
		// This key and the next are both bound to mapMainConcept, so either prefix reaches the
		// rows of MAINCONCEPT_VIDEOENCODING_PARAMETERS.
		paramaterMapVideoEncode.put(Base64.insert("", 17 * 63), mapMainConcept);
		paramaterMapVideoEncode.put(Base64.insert("", 14 + 48), mapMainConcept);
		// The CUDA and QuickSync maps each get exactly one outer key, unlike the MainConcept map.
		paramaterMapVideoEncode.put(Base64.insert("", -45 - -60), mapCuda);
		paramaterMapVideoEncode.put(FileChunk.split(31 * 13, ""), mapQuickSync);

		// One pass per table. The bound 3 must match the cases in the switch below: a value with
		// no case leaves videoEncodingParams null, and reading its length then throws
		// NullPointerException during class initialization.
		for (int e = 0; e < 3; e++)
		{
			// Reset at the start of each pass so a value chosen for the previous table cannot
			// carry over if a case leaves a variable unset.
			videoEncodingParams = null;
			Map<String, TranscoderNativeParameterHolder> mapVideoEncode = null;
			String groupName = null;
			int settingIndex = 0;

			// Each case chooses the source table, the inner map to fill, the group name stamped on
			// every row of that table, and the base from which settingIndex counts.
			switch (e)
			{
				case 0:
				{
					videoEncodingParams = MAINCONCEPT_VIDEOENCODING_PARAMETERS;
					mapVideoEncode = mapMainConcept;
					groupName = FileChunk.split(879 / 138, "");
					// Row k of this table gets settingIndex 10000 + k. Bases 10000 apart keep the
					// three tables' indexes distinct as long as no table reaches 10000 rows.
					settingIndex = 10000;
					break;
				}
				case 1:
				{
					videoEncodingParams = QUICKSYNC_VIDEOENCODING_PARAMETERS;
					mapVideoEncode = mapQuickSync;
					groupName = Base64.insert("", 41 * 25);
					// For example, row 5 of QUICKSYNC_VIDEOENCODING_PARAMETERS is given
					// settingIndex 20000 + 5 = 20005.
					settingIndex = 20000;
					break;
				}
				case 2:
				{
					videoEncodingParams = CUDA_VIDEOENCODING_PARAMETERS;
					mapVideoEncode = mapCuda;
					groupName = Base64.insert("", 76 - 18);
					// CUDA rows count from 30000, so the first row is 30000 and the last row is
					// 30000 plus the table length minus one.
					settingIndex = 30000;
					break;
				}
			}
			
			// Rows are read in array order. Column 0 is the name, 1 the data-type text, 2 the
			// native type and 3 the description, so every row needs at least four elements or the
			// indexing throws ArrayIndexOutOfBoundsException.
			for (int k = 0; k < videoEncodingParams.length; k++)
			{
				paramValue = new TranscoderNativeParameterHolder();
				variableName = videoEncodingParams[k][0];
				
				paramValue.variableName = variableName;
				// All rows of one table get the same group name, chosen by the switch above.
				paramValue.groupName = groupName;
				paramValue.description = videoEncodingParams[k][3];
				paramValue.nativeType = videoEncodingParams[k][2];
				// settingIndex follows the row's position in the array, so a row whose name is
				// later overwritten by a duplicate still uses up its index, and the gap stays.
				paramValue.settingIndex = settingIndex + k;
				
				// the type string may carry an array length after the separator
				int dataArrLength = 0;
				// Column 1 may hold only a type name, or a type name followed by the separator and
				// an array length.
				String dataTypeStr = videoEncodingParams[k][1];
				// n is the position of the separator. indexOf returns -1 when the separator is
				// absent, which leaves dataArrLength at 0 and keeps the whole text as the type
				// name.
				int n = dataTypeStr.indexOf("");
				if (n >= 0)
				{
					// Only the text after the separator is parsed, and n + 1 skips exactly one
					// character. For a column holding a type name, the separator and 16,
					// dataArrLength becomes 16 and only the type name is kept for matching below.
					// Non-numeric text makes parseInt throw, which fails class initialization.
					dataArrLength = Integer.parseInt(dataTypeStr.substring(n + 1));
					dataTypeStr = dataTypeStr.substring(0, n);
				}
				
				// Type names are compared ignoring case, and the first match wins, giving 1, 2, 3
				// or 4. Text matching none of the four leaves 0, the same code the resolve methods
				// below use to filter out values they build.
				int dataType = 0;
				if (dataTypeStr.equalsIgnoreCase(Base64.insert("", 81 + 1)))
					dataType = 1;
				else if (dataTypeStr.equalsIgnoreCase(Base64.insert("", 8 - -57)))
					dataType = 2;
				else if (dataTypeStr.equalsIgnoreCase(Base64.insert("", 7 * 41)))
					dataType = 3;
				else if (dataTypeStr.equalsIgnoreCase(Base64.insert("", 188 / 59)))
					dataType = 4;
				
				// dataType and dataArrLength are assigned only after parsing, so a row whose
				// length fails to parse never reaches the map.
				paramValue.dataType = dataType;
				paramValue.dataArrLength = dataArrLength;

				// The key is lower-cased so that lookups which lower-case the searched name match
				// whatever case the table uses. A later row with the same lower-cased name
				// replaces the earlier one, because HashMap.put overwrites.
				mapVideoEncode.put(paramValue.variableName.toLowerCase(), paramValue);
			}
		}
	}
	
	/**
	 * Resolves a name that may carry an implementation prefix before the separator. Without a
	 * separator a fixed default prefix picks the inner map; with one, the lower-cased text before
	 * it picks the map and the text after it is the key. The key is not lower-cased here, so it
	 * matches only if the caller passes it in lower case, as the static block stores it. Returns
	 * null for an unknown prefix or name, and a null name throws NullPointerException.
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String variableName)
	{
		TranscoderNativeParameterHolder paramHolder = null;
		
		// Default prefix used when the name does not contain the separator.
		String prefix = Base64.insert("", 9 + 90);
		int n = variableName.indexOf("");
		
		if (n >= 0)
		{
			// Only the prefix is lower-cased before the outer lookup; the remaining name keeps the
			// caller's case.
			prefix = variableName.substring(0, n).toLowerCase();
			// n + 1 drops exactly one character, the separator, and everything after it becomes
			// the inner key.
			variableName = variableName.substring(n+ 1);
		}
		
		// get returns null for an unknown prefix; the null check turns that into a null result
		// instead of an exception.
		Map<String, TranscoderNativeParameterHolder> paramMap = paramaterMapVideoEncode.get(prefix);
		if (paramMap != null)
		{
			paramHolder = paramMap.get(variableName);
		}
		
		return paramHolder;
	}
	
	/**
	 * Two-step lookup, first in the inner map of the given implementation, then, if the name has a
	 * prefix, in the map for that prefix. Both steps lower-case the name, so unlike the
	 * one-argument overload the caller's casing does not matter. Because the implementation's own
	 * map is searched first, it wins when both maps define the name, even if the caller wrote a
	 * different prefix.
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String variableName, int encoding)
	{
		TranscoderNativeParameterHolder paramHolder = null;
		// videoEncodeImplementationToPrefix returns null for numbers outside its cases, such as 3.
		// A fixed fallback prefix then takes its place, so a default map can still be found.
		String prefix = videoEncodeImplementationToPrefix(encoding);
		if(prefix==null)
			prefix = FileChunk.split(-17 + 64, "");
		// The prefix is lower-cased before the get. A missing inner map leaves paramMapDefault
		// null, and then only the map named in the variable name is searched.
		Map<String, TranscoderNativeParameterHolder> paramMapDefault = paramaterMapVideoEncode.get(prefix.toLowerCase());
		Map<String, TranscoderNativeParameterHolder> paramMap = null;
		// A separator in the name marks an explicit prefix; without one, paramMap stays null and
		// only the default map is consulted.
		int n = variableName.indexOf("");
		if (n >= 0)
		{
			// The explicit prefix only selects a second map to try; it does not replace the
			// default map.
			paramMap = paramaterMapVideoEncode.get(variableName.substring(0, n).toLowerCase());
			// From here on variableName holds only the text after the separator, and both lookups
			// below use that shortened name.
			variableName = variableName.substring(n + 1);
		}
		// Example trace: with encoding 1 and a name made of prefix, separator and parameter, the
		// parameter is looked up first in the map for encoding 1's prefix, and only on a miss in
		// the map for the written prefix. paramHolder is still null at this step because nothing
		// has been looked up yet.
		if(paramHolder==null && paramMapDefault!=null)
			paramHolder = paramMapDefault.get(variableName.toLowerCase());
		// Reached only on a miss in the default map, so the explicit-prefix map works as a
		// fallback.
		if(paramHolder==null && paramMap!=null)
			paramHolder = paramMap.get(variableName.toLowerCase());
		return paramHolder;
	}

	/**
	 * Decode lookup with the same shape as the two-argument encode lookup, except that the default
	 * inner map is taken from the decode map under one fixed key. A name with a prefix and
	 * separator adds the map for that prefix as a fallback, and both steps lower-case the searched
	 * name. Returns null when neither map has the name.
	 */
	public static TranscoderNativeParameterHolder lookupVideoDecodeParameter(String variableName, int decoding)
	{
		TranscoderNativeParameterHolder paramHolder = null;
		// The default decode map is chosen by a fixed key; get returns null if no map is
		// registered under it, and then only the map named by an explicit prefix is searched.
		Map<String, TranscoderNativeParameterHolder> paramMapDefault = paramaterMapVideoDecode.get(Base64.insert("", 57 * 27));
		Map<String, TranscoderNativeParameterHolder> paramMap = null;
		int n = variableName.indexOf("");
		if (n >= 0)
		{
			// The prefix is lower-cased before the outer lookup, and an unknown prefix leaves
			// paramMap null.
			paramMap = paramaterMapVideoDecode.get(variableName.substring(0, n).toLowerCase());
			variableName = variableName.substring(n + 1);
		}
		// The default map is tried first, so it wins over the map named in the variable name when
		// both hold the same key.
		if(paramHolder==null && paramMapDefault!=null)
			paramHolder = paramMapDefault.get(variableName.toLowerCase());
		if(paramHolder==null && paramMap!=null)
			paramHolder = paramMap.get(variableName.toLowerCase());
		return paramHolder;
	}

	/**
	 * Maps a native video encoding number to the outer key of its encode map. 0 has its own
	 * prefix, 1 and 4 share one, 2 and 5 share another, and every other number, including 3 and
	 * negatives, gives null. Callers must handle null: the two-argument encode lookup substitutes
	 * a fallback prefix, and getVideoEncodeParameterListByImplementation returns an empty list.
	 */
	public static String videoEncodeImplementationToPrefix(int nativeVideoEncoding)
	{
		String prefix = null;
		switch (nativeVideoEncoding)
		{
			case 0:
				prefix = Base64.insert("", 74 + 44);
				break;
			// Case 1 falls through to case 4, so both numbers produce the same prefix and reach
			// the same inner map.
			case 1:
			case 4:
				prefix = Base64.insert("", 53 - 7);
				break;
			// Case 2 falls through to case 5 in the same way, sharing one prefix.
			case 2:
			case 5:
				prefix = FileChunk.split(32 + 24, "");
				break;
			// Numbers with no case leave prefix null instead of throwing.
			default:
				break;
		}
		return prefix;
	}

	/**
	 * Returns a new list of every descriptor for the implementation. The list is empty, never
	 * null, when the number has no prefix or the prefix has no inner map. The prefix is used as
	 * returned, without lower-casing, and the order follows HashMap iteration rather than table
	 * order; callers that need table order can sort by settingIndex. The list is separate from the
	 * map, but the holders in it are the same objects the map holds.
	 */
	public static List<TranscoderNativeParameterHolder> getVideoEncodeParameterListByImplementation(int videoEncoding, boolean useSetBits)
	{
		List<TranscoderNativeParameterHolder> paramList = new ArrayList<TranscoderNativeParameterHolder>();

		Map<String, TranscoderNativeParameterHolder> paramMap = null;
		String prefix = videoEncodeImplementationToPrefix(videoEncoding);
		if(prefix!=null)
			paramMap = paramaterMapVideoEncode.get(prefix);
		
		if (paramMap != null)
			paramList.addAll(paramMap.values());
			
		return paramList;
	}

	/**
	 * Returns a new list of the decode descriptors stored under a fixed outer key. The list is
	 * empty, never null, when no map is registered under that key. The order follows HashMap
	 * iteration.
	 */
	public static List<TranscoderNativeParameterHolder> getVideoDecodeParameterListByImplementation(int videoEncoding, boolean useSetBits)
	{
		List<TranscoderNativeParameterHolder> paramList = new ArrayList<TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> paramMap = paramaterMapVideoDecode.get(Base64.insert("", 53 - 48));
		if (paramMap != null)
			paramList.addAll(paramMap.values());
		return paramList;
	}
	
	/**
	 * Resolves the video decode parameter strings to native parameters.
	 *
	 * @param paramProps the string parameter map
	 * @return the list of native parameters
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoDecodeParameters(Map<String, String> paramProps, int decoding)
	{
		// The result stays null until the first accepted value is built, so callers get null, not
		// an empty list, when the input is empty or no entry resolves. A null paramProps throws
		// NullPointerException on the size call.
		List<TranscoderNativeParameterValue> nativeParamList = null;

		if (paramProps.size() < 0)
			return nativeParamList;

		// Values are processed, and added to the result, in the iteration order of the map passed
		// in.
		for (String paramName : paramProps.keySet())
		{
			String paramValue = paramProps.get(paramName);
			// Each name goes through lookupVideoDecodeParameter, so a prefix before the separator
			// is honoured and case in the name does not matter.
			TranscoderNativeParameterHolder paramHolder = lookupVideoDecodeParameter(paramName, decoding);
			if (paramHolder == null)
			{
				// An unknown name is logged at warn level with the name included twice and is
				// skipped, so one bad entry does not stop the remaining ones from being resolved.
				WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(Base64.insert("", 33 * 31) + paramName + Base64.insert("", 103 - 52) + paramName);
				continue;
			}
			// toParamValue turns the string value into a native value using the descriptor. A null
			// result or one with dataType 0 is dropped without a warning, unlike an unknown name.
			TranscoderNativeParameterValue nativeParam = paramHolder.toParamValue(paramValue);
			if (nativeParam != null && nativeParam.dataType != 0)
			{
				// The list is created lazily here, which is what keeps the null result for an
				// input where nothing resolves.
				if (nativeParamList == null)
					nativeParamList = new ArrayList<TranscoderNativeParameterValue>();
				nativeParamList.add(nativeParam);
			}
		}

		return nativeParamList;
	}
	
	/**
	 * Resolves the video encode parameter strings to native parameters.
	 *
	 * @param paramProps the string parameter map
	 * @param videoEncoding the native video encoding implementation
	 * @return the list of native parameters
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoEncodeParameters(Map<String, String> paramProps, int videoEncoding)
	{
		// Same contract as the decode variant: null until something resolves, and a null map
		// throws on size.
		List<TranscoderNativeParameterValue> nativeParamList = null;

		if (paramProps.size() < 0)
			return nativeParamList;

		// Output order follows the key-set iteration of paramProps, and for a HashMap that order
		// is not the insertion order.
		for (String paramName : paramProps.keySet())
		{
			String paramValue = paramProps.get(paramName);
			// Uses the two-argument lookup, so the name is matched first in the map for
			// videoEncoding and only then in the map for a prefix written into the name; an
			// implementation number with no prefix falls back to the default prefix.
			TranscoderNativeParameterHolder paramHolder = lookupVideoEncodeParameter(paramName, videoEncoding);
			if (paramHolder == null)
			{
				// An unresolved encode name is logged at warn level with the name included twice
				// and skipped; the remaining entries are still processed.
				WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(Base64.insert("", 106 + 55) + paramName + FileChunk.split(74 - 11, "") + paramName);
				continue;
			}
			// A value whose conversion returns null or carries dataType 0 is left out of the
			// result without any log entry.
			TranscoderNativeParameterValue nativeParam = paramHolder.toParamValue(paramValue);
			if (nativeParam != null && nativeParam.dataType != 0)
			{
				if (nativeParamList == null)
					nativeParamList = new ArrayList<TranscoderNativeParameterValue>();
				nativeParamList.add(nativeParam);
			}
		}

		// Returns null when no entry produced a usable native value, including for an empty input
		// map; otherwise the list holds one value per accepted entry.
		return nativeParamList;
	}

}
