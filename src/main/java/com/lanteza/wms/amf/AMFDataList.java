package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of AMF values, such as the body of an RTMP command: name, transaction id,
 * command object, arguments.
 */
public class AMFDataList extends AMFData
{
	private List<AMFData> items = new ArrayList<AMFData>();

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
		Object value = items.get(index).getValue();
		return value == null ? null : value.toString();
	}
}
