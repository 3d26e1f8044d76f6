/*
 * An AMF0 ECMA array, stored and read like an object but written with its own marker and a member
 * count.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An AMF ECMA (mixed) array: string-keyed values.
 */
public class AMFDataMixedArray extends AMFDataObj
{
	public int getType()
	{
		return DATA_TYPE_MIXED_ARRAY;
	}

	public AMFDataObj getObject(String key)
	{
		AMFData data = get(key);
		return data instanceof AMFDataObj ? (AMFDataObj)data : null;
	}

	public void serialize(DataOutputStream out) throws IOException
	{
		out.writeByte(DATA_TYPE_MIXED_ARRAY);
		// AMFData.deserialize reads this count and ignores it, stopping at the end marker.
		out.writeInt(members.size());
		serializeEntries(out);
	}
}
