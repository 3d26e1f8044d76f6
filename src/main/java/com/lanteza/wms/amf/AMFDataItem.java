/*
 * Holds one scalar AMF0 value with its type, converts it to an int, and writes it back with the
 * marker that fits, picking the short or long string form by encoded length.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A scalar AMF value: number, boolean, string or null.
 */
public class AMFDataItem extends AMFData
{
	/**
	 * The no-argument constructor leaves these defaults, which stand for both AMF null and
	 * undefined.
	 */
	private int type = DATA_TYPE_NULL;
	private Object value = null;

	public AMFDataItem()
	{
	}

	public AMFDataItem(String value)
	{
		this.type = value == null ? DATA_TYPE_NULL : DATA_TYPE_STRING;
		this.value = value;
	}

	public AMFDataItem(double value)
	{
		this.type = DATA_TYPE_NUMBER;
		this.value = Double.valueOf(value);
	}

	public AMFDataItem(boolean value)
	{
		this.type = DATA_TYPE_BOOLEAN;
		this.value = Boolean.valueOf(value);
	}

	public int getType()
	{
		return type;
	}

	public Object getValue()
	{
		return value;
	}

	public int intValue()
	{
		if (value instanceof Number)
			return ((Number)value).intValue();
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue() ? 1 : 0;
		// A string goes through parseDouble and is truncated, so "3.7" gives 3; a non-numeric
		// string throws NumberFormatException.
		return value == null ? 0 : (int)Double.parseDouble(value.toString());
	}

	public void serialize(DataOutputStream out) throws IOException
	{
		switch (type)
		{
		case DATA_TYPE_NUMBER:
			out.writeByte(DATA_TYPE_NUMBER);
			out.writeDouble(((Number)value).doubleValue());
			break;
		case DATA_TYPE_BOOLEAN:
			out.writeByte(DATA_TYPE_BOOLEAN);
			out.writeByte(((Boolean)value).booleanValue() ? 1 : 0);
			break;
		case DATA_TYPE_STRING:
		{
			byte[] buf = ((String)value).getBytes("UTF-8");
			// Strings over 65535 UTF-8 bytes do not fit a 16-bit length, so they go out as long
			// strings with a 32-bit length.
			if (buf.length > 0xffff)
			{
				out.writeByte(DATA_TYPE_LONG_STRING);
				out.writeInt(buf.length);
			}
			else
			{
				out.writeByte(DATA_TYPE_STRING);
				out.writeShort(buf.length);
			}
			out.write(buf);
			break;
		}
		default:
			out.writeByte(DATA_TYPE_NULL);
		}
	}

	public String toString()
	{
		return String.valueOf(value);
	}
}
