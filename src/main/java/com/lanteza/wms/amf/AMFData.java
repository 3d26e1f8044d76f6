package com.lanteza.wms.amf;

/**
 * Base of AMF values: a type code and a value.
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

	public abstract int getType();

	public abstract Object getValue();
}
