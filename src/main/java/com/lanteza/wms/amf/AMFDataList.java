package com.lanteza.wms.amf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of AMF values. As the body of an RTMP command (name, transaction id, command
 * object, arguments) its values follow one another; nested in another value it is an AMF0
 * strict array.
 */
public class AMFDataList extends AMFData
{
	private List<AMFData> items = new ArrayList<AMFData>();

	public AMFDataList()
	{
	}

	/**
	 * Reads the AMF0 values of a command body one after another.
	 */
	public AMFDataList(byte[] data, int offset, int len) throws IOException
	{
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, len));
		// ByteArrayInputStream reports exactly the bytes left, so reading stops at offset + len. A
		// truncated value throws EOFException.
		while (in.available() > 0)
			items.add(deserialize(in));
	}

	public int getType()
	{
		return DATA_TYPE_ARRAY;
	}

	public Object getValue()
	{
		return items;
	}

	public void add(AMFData data)
	{
		items.add(data);
	}

	public void set(int index, AMFData data)
	{
		// Pads with null items so an index past the end can be set: set(3, x) on an empty list
		// gives null, null, null, x.
		while (items.size() <= index)
			items.add(new AMFDataItem());
		items.set(index, data);
	}

	public AMFData get(int index)
	{
		return items.get(index);
	}

	public int size()
	{
		return items.size();
	}

	public String getString(int index)
	{
		// A number gives Double's text, so 1 becomes "1.0". A null item gives null, and a bad
		// index throws.
		Object value = items.get(index).getValue();
		return value == null ? null : value.toString();
	}

	public AMFDataObj getObject(int index)
	{
		AMFData data = items.get(index);
		return data instanceof AMFDataObj ? (AMFDataObj)data : null;
	}

	public void serialize(DataOutputStream out) throws IOException
	{
		// Nested form: the strict array marker and a 32-bit count come before the values.
		out.writeByte(DATA_TYPE_ARRAY);
		out.writeInt(items.size());
		for (AMFData item : items)
			item.serialize(out);
	}

	/**
	 * Writes the values one after another, as the body of an RTMP command.
	 */
	public byte[] serialize() throws IOException
	{
		// No marker and no count, unlike serialize(out). This is the form the byte-array
		// constructor reads.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (AMFData item : items)
			item.serialize(out);
		return bytes.toByteArray();
	}

	public String toString()
	{
		return items.toString();
	}
}
