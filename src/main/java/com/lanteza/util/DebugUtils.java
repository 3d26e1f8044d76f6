/*
 * Turns byte arrays into hex text for logs: a one-line space-separated form, a 16-bytes-per-row
 * dump with a character column, or Java byte-literal source, along with hex helpers for single
 * values, a byte-to-file writer and duration formatters. The short overloads return "<null ptr>"
 * for a null array and otherwise pass the whole array on. The range loops skip indexes past the
 * array end instead of throwing, so an oversized len only shortens the output.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.RandomAccessFile;

public final class DebugUtils
{
		
	public static String formatBytesShort(byte data[])
	{
		if(data == null)
			return "<null ptr>";
		
		return formatBytesShort(data,0,data.length);
	}

	public static String formatBytesShort(byte data[], int start, int len)
	{
		if(data == null)
			return "<null ptr>";
		
		StringBuffer hex = new StringBuffer();
		
		// The cap keeps log lines bounded: a 100000-byte array prints only its first 20480 bytes.
		if(len > 20480)
			len = 20480;
		
		for(int i=0;i<len;i++)
		{
			if(i+start < data.length)
			{
				int xByte = data[i+start] & 0xff;
				String xByteStr = toTwoDigitHex(xByte);
				hex.append(xByteStr + " ");
			}
		}

		return hex.toString();

	}
	
	public static String formatBytes(byte data[])
	{
		if(data == null)
			return "<null ptr>";
		
		return formatBytes(data,0,data.length);
	}
	
	public static String formatBytes(byte data[], boolean showAddr)
	{
		if(data == null)
			return "<null ptr>";
		
		return formatBytes(data,0,data.length,showAddr);
	}
	
	public static String formatBytes(byte data[], int start, int len)
	{
		if(data == null)
			return "<null ptr>";
		
		return formatBytes(data,start,len,false);
	}

	public static String formatBytes(byte data[], int start, int len, boolean showAddr)
	{
		if(data == null)
			return "<null ptr>";
		
		StringBuffer hex = new StringBuffer();
		StringBuffer ascii = new StringBuffer();
		int linepos = 0;

		if(len > 20480)
			len = 20480;
		
		for(int i=0;i<len;i++)
		{
			if(i+start < data.length)
			{
				// Each 16-byte row starts with the absolute index padded to five characters, e.g.
				// "   16: " for the second row when start is 0.
				if(showAddr && linepos % 16 == 0)
				{
					hex.append(String.format("%5d: ",i+start));
				}
				
				int xByte = data[i+start] & 0xff;
				
				String xByteStr = toTwoDigitHex(xByte);
				hex.append(xByteStr + " ");
						
				// Bytes below 32 show as '.', and every other byte is cast straight to a char.
				if(xByte < 32)
					ascii.append(".");
				else
					ascii.append((char)data[i+start]);
				linepos++;
				// Every 16th byte ends the row with its character column and clears that column.
				// Every 8th byte instead widens both columns, so each row splits into two halves
				// of eight.
				if((linepos % 16) == 0)
				{
					hex.append(" " + ascii.toString() + "\n");
					ascii.setLength(0);
				}
				else
				if((linepos % 8) == 0)
				{
					hex.append("  ");
					ascii.append(" ");
				}
			}
		}
	
		// A partial last row still gets its character column; after a full row only a newline is
		// added, so the result always ends with a newline.
		if(ascii.length() > 0)
			hex.append(" " + ascii.toString() + "\n");
		else
			hex.append("\n");

		return hex.toString();

	}


	public static String formatBytesStruct(byte data[])
	{
		if(data == null)
			return "<null ptr>";
		
		return formatBytesStruct(data,0,data.length);
	}
	
	/**
	 * There is no 20480-byte cap here, and every literal keeps its trailing comma, eight per line:
	 * {0x0A} gives "(byte)0x0a, " followed by a newline.
	 */
	public static String formatBytesStruct(byte data[], int start, int len)
	{
		if(data == null)
			return "<null ptr>";
		
		StringBuffer hex = new StringBuffer();
		int linepos = 0;

		for(int i=0;i<len;i++)
		{
			if(i+start < data.length)
			{
				int xByte = data[i+start] & 0xff;
				String xByteStr = toTwoDigitHex(xByte);
				hex.append("(byte)0x" + xByteStr + ", ");
				
				linepos++;
				if((linepos % 8) == 0)
				{
					hex.append("\n");
				}
			}
		}
	
		hex.append("\n");

		return hex.toString();

	}
	
	public static String toHex(byte val)
	{
		int xByte = val & 0xff;
		
		String xByteStr = toTwoDigitHex(xByte);
		return "0x"+xByteStr;
	}

	/**
	 * The digits are not padded and negative values show in two's complement: 10 gives "0xa", and
	 * -1 gives "0xffffffff".
	 */
	public static String toHex(int val)
	{
		return "0x"+Integer.toHexString(val);
	}

	public static String toHex(long val)
	{
		return "0x"+Long.toHexString(val);
	}

	/**
	 * The caller must pass 0..255 so the result is exactly two digits: 5 gives "05" and 171 gives
	 * "ab".
	 */
	private static String toTwoDigitHex(int val) 
	{
		String xByteStr = Integer.toHexString(val);
		if(xByteStr.length()<2)
			xByteStr = "0"+xByteStr;
		return xByteStr;
	}
	
	/**
	 * A null or empty array returns null without creating the file. The "rw" mode creates a
	 * missing file, and any I/O failure is logged and returns null.
	 */
	public static File byteArrayToFile(byte data[],String filename)
	{
		File file = new File(filename);
		if(data == null || data.length == 0) {
			return null;
		}
		
		try {
			RandomAccessFile outFile = new RandomAccessFile(file,"rw");
			try {
				// an existing longer file keeps no old bytes after the data
				outFile.setLength(0);
				outFile.write(data);
			}
			finally {
				outFile.close();
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(DebugUtils.class).error("Error creating file " + file.getAbsolutePath(), ex);
			file = null;
		}
		
		return file;
	}
	
	/**
	 * Hours are padded to four digits, and a non-negative value gets a leading space so both signs
	 * give the same width: 3725 gives " 0001:02:05" and -3725 gives "-0001:02:05".
	 */
	public static String formatSeconds(long duration)
	{
		long hours, minutes, seconds;

		// the sign is written once, in front
		hours = Math.abs(duration) / 3600;
		long remainder = Math.abs(duration) % 3600;
		minutes = remainder / 60;
		seconds = remainder % 60;

		return String.format("%s%04d:%02d:%02d", (duration < 0)?"-":" ",hours,minutes,seconds);
	}

	/**
	 * The seconds part is formatted first, then the millisecond remainder is made positive and
	 * appended: 3725123 gives " 0001:02:05.123".
	 */
	public static String formatMilliseconds(long duration)
	{
		String str = formatSeconds(duration / 1000);
		duration = duration % 1000;
		long millis = Math.abs(duration);

		str = String.format("%s.%03d",str,millis);
		
		return str;
	}


}
