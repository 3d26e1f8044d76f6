/*
 * Stores an AMF0 object as an ordered map from key to value and writes or reads its entries,
 * closed by an empty key and the object end marker; AMFDataMixedArray reuses the entry code. Typed
 * getters return null or 0 for a missing key.
 */
package com.lanteza.wms.amf;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An AMF object: string-keyed values in the order they were put.
 */
public class AMFDataObj extends AMFData
{
	/**
	 * Insertion order is the order serializeEntries writes; putting an existing key again keeps
	 * its first position.
	 */
	protected Map<String, AMFData> members = new LinkedHashMap<String, AMFData>();

	public int getType()
	{
		return DATA_TYPE_OBJECT;
	}

	public Object getValue()
	{
		return members;
	}

	public boolean containsKey(String key)
	{
		return members.containsKey(key);
	}

	public AMFData get(String key)
	{
		return members.get(key);
	}

	public List<String> getKeys()
	{
		return new ArrayList<String>(members.keySet());
	}

	public void put(String key, AMFData value)
	{
		members.put(key, value);
	}

	public void put(String key, String value)
	{
		members.put(key, new AMFDataItem(value));
	}

	public void put(String key, int value)
	{
		// The int widens to the double constructor, so it is stored and sent as an AMF number.
		members.put(key, new AMFDataItem(value));
	}

	public String getString(String key)
	{
		AMFData data = members.get(key);
		return data == null || data.getValue() == null ? null : data.getValue().toString();
	}

	public int getInt(String key)
	{
		AMFData data = members.get(key);
		return data instanceof AMFDataItem ? ((AMFDataItem)data).intValue() : 0;
	}

	public void serialize(DataOutputStream out) throws IOException
	{
		out.writeByte(DATA_TYPE_OBJECT);
		serializeEntries(out);
	}

	protected void serializeEntries(DataOutputStream out) throws IOException
	{
		for (Map.Entry<String, AMFData> entry : members.entrySet())
		{
			writeString(out, entry.getKey());
			if (entry.getValue() == null)
				out.writeByte(DATA_TYPE_NULL);
			else
				entry.getValue().serialize(out);
		}
		// An empty key (length 0) followed by marker 9 closes the entry list.
		out.writeShort(0);
		out.writeByte(DATA_TYPE_OBJECT_END);
	}

	protected void deserializeEntries(DataInputStream in) throws IOException
	{
		while (true)
		{
			String key = readString(in, in.readUnsignedShort());
			if (key.length() == 0)
			{
				// An empty key ends the list only if marker 9 follows; otherwise the byte is
				// pushed back and "" is kept as an ordinary key. reset needs a stream that
				// supports mark.
				in.mark(1);
				if (in.readUnsignedByte() == DATA_TYPE_OBJECT_END)
					break;
				in.reset();
			}
			members.put(key, deserialize(in));
		}
	}

	public String toString()
	{
		return members.toString();
	}
}
