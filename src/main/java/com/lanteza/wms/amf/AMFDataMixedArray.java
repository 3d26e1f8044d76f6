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

	public void serialize(DataOutputStream out) throws IOException
	{
		out.writeByte(DATA_TYPE_MIXED_ARRAY);
		out.writeInt(members.size());
		serializeEntries(out);
	}
}
