package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Writes a DVR chunk to a file of its stream store: its fragments one after another.
 */
public class DvrChunkWriterUtils
{
	public static void persistChunk(IDvrStreamStore streamStore, IApplicationInstance appInstance, String path, DvrChunk chunk) throws IOException
	{
		// Fragments are joined in list order and written in one call, so the file holds them back
		// to back.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (RTPPacketFragment fragment : chunk.getFragmentList().getFragments())
			out.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
		streamStore.getFileSystem().write(path, out.toByteArray());
	}
}
