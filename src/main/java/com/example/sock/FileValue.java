/*
 * Converts bytes to and from Base64 with Android's DEFAULT flags, which wrap output lines. A
 * failed encode yields an empty string; a failed decode returns null.
 */
package com.example.sock;

import android.util.Base64;

public class FileValue
{
	public static String encodeValue(byte bszSrc[])
	{
		String strValue = "";
		try
		{
			strValue = Base64.encodeToString(bszSrc, Base64.DEFAULT);
		}
		catch (Exception e)
		{
			strValue = "";
			e.printStackTrace();
		}
		
		return strValue;
	}
	
	public static byte[] decodeValue(String strValue)
	{
		byte byteDecoder[] = null;
		try
		{
			byteDecoder = Base64.decode(strValue.getBytes(), Base64.DEFAULT);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return byteDecoder;
	}
}
