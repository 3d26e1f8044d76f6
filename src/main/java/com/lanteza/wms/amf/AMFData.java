/*
 * Defines the AMF0 type markers and reads one AMF0 value from a stream, recursing into objects,
 * ECMA arrays and strict arrays; subclasses write themselves back through serialize. Scalars come
 * back as AMFDataItem, objects as AMFDataObj, ECMA arrays as AMFDataMixedArray and strict arrays
 * as AMFDataList. readString and writeString carry the length-prefixed UTF-8 strings that object
 * keys use.
 */
package com.lanteza.wms.amf;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Base of AMF values: a type code, a value, and their AMF0 encoding.
 */
public abstract class AMFData
{
	public static final int DATA_TYPE_NUMBER = 0;
	public static final int DATA_TYPE_BOOLEAN = 1;
	public static final int DATA_TYPE_STRING = 2;
	public static final int DATA_TYPE_OBJECT = 3;
	public static final int DATA_TYPE_NULL = 5;
	public static final int DATA_TYPE_UNDEFINED = 6;
	public static final int DATA_TYPE_MIXED_ARRAY = 8;
	public static final int DATA_TYPE_OBJECT_END = 9;
	public static final int DATA_TYPE_ARRAY = 10;
	public static final int DATA_TYPE_LONG_STRING = 12;

	public abstract int getType();

	public abstract Object getValue();

	/**
	 * Writes this value in AMF0, type marker first.
	 */
	public abstract void serialize(DataOutputStream out) throws IOException;

	/**
	 * Reads one AMF0 value, type marker first.
	 */
	public static AMFData deserialize(DataInputStream in) throws IOException
	{
		int type = in.readUnsignedByte();
		switch (type)
		{
		case DATA_TYPE_NUMBER:
			return new AMFDataItem(in.readDouble());
		case DATA_TYPE_BOOLEAN:
			return new AMFDataItem(in.readUnsignedByte() != 0);
		case DATA_TYPE_STRING:
			return new AMFDataItem(readString(in, in.readUnsignedShort()));
		case DATA_TYPE_LONG_STRING:
			return new AMFDataItem(readString(in, in.readInt()));
		case DATA_TYPE_NULL:
			// Null and undefined both become an empty item, so undefined is written back as null.
			return new AMFDataItem();
		case DATA_TYPE_UNDEFINED:
			return new AMFDataItem();
		case DATA_TYPE_OBJECT:
		{
			AMFDataObj obj = new AMFDataObj();
			obj.deserializeEntries(in);
			return obj;
		}
		case DATA_TYPE_MIXED_ARRAY:
		{
			// The ECMA array's count is read and dropped; its entries end at the object end marker
			// instead.
			in.readInt();
			AMFDataMixedArray array = new AMFDataMixedArray();
			array.deserializeEntries(in);
			return array;
		}
		case DATA_TYPE_ARRAY:
		{
			// A strict array has no end marker, so exactly count values are read.
			int count = in.readInt();
			AMFDataList list = new AMFDataList();
			for (int i = 0; i < count; i++)
				list.add(deserialize(in));
			return list;
		}
		}
		throw new IOException("AMFData.deserialize: unsupported AMF0 type: "+type);
	}

	protected static String readString(DataInputStream in, int len) throws IOException
	{
		byte[] buf = new byte[len];
		in.readFully(buf);
		return new String(buf, "UTF-8");
	}

	/**
	 * Writes a bare 16-bit length and the bytes, with no type marker, as object keys need.
	 */
	protected static void writeString(DataOutputStream out, String str) throws IOException
	{
		byte[] buf = str.getBytes("UTF-8");
		out.writeShort(buf.length);
		out.write(buf);
	}
}
