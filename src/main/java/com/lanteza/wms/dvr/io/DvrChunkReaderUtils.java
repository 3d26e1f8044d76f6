package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

/**
 * Reads a chunk file of a stream store back into a DVR chunk of one fragment.
 */
public class DvrChunkReaderUtils
{
	/**
	 * Null when the file cannot be read.
	 */
	public static DvrChunk retrieveChunk(IDvrStreamStore streamStore, IApplicationInstance appInstance, String path)
	{
		try
		{
			// The whole file becomes one fragment, matching the concatenated bytes
			// DvrChunkWriterUtils writes.
			byte[] data = streamStore.getFileSystem().read(path);
			DvrChunk chunk = new DvrChunk();
			chunk.getFragmentList().addPacketFragment(new RTPPacketFragment(data, 0, data.length));
			return chunk;
		}
		catch (Exception e)
		{
			// Errors are logged and give null, so callers must check.
			WMSLoggerFactory.getLogger(DvrChunkReaderUtils.class).error("DvrChunkReaderUtils.retrieveChunk["+appInstance.getContextStr()+"/"+streamStore.getStreamName()+"]: "+path+": "+e.toString());
		}
		return null;
	}
}
