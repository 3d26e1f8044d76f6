package com.lanteza.wms.amf;

/**
 * A scalar AMF value: number, boolean, string or null.
 */
public class AMFDataItem extends AMFData
{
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
		return value == null ? 0 : (int)Double.parseDouble(value.toString());
	}

	public String toString()
	{
		return String.valueOf(value);
	}
}
