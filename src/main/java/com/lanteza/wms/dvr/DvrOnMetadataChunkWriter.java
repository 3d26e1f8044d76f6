package com.lanteza.wms.dvr;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

/**
 * Writes onMetadata DVR chunks: a moof holding a uuid box with the AMF data of the packet.
 */
public class DvrOnMetadataChunkWriter
{
	public static final byte[] METADATA_INFO_GUID_BYTES = BufferUtils.decodeHexString("4e5088985a0f4134a84b08fccf49c64a");

	public static DvrChunk createChunk(AMFPacket packet)
	{
		// There is no mdat and no time: moof holds only the uuid box with the packet's AMF data.
		byte[] moof = DvrChunkCreator.box("moof", DvrChunkCreator.box("uuid", METADATA_INFO_GUID_BYTES, packet.getData()));
		DvrChunk chunk = new DvrChunk();
		chunk.getFragmentList().addPacketFragment(new RTPPacketFragment(moof, 0, moof.length));
		return chunk;
	}
}
