package com.lanteza.wms.parsers.atom;

/**
 * The DVR onMetadata uuid box: the AMF data of the onMetaData packet.
 */
public class UUIDMetadataData
{
	/**
	 * The payload array as the atom's getData returns it.
	 */
	public byte[] data = null;
}
