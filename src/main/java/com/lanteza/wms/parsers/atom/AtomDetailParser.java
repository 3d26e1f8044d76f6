package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Decodes the payload of the boxes of a DVR chunk: trun and sdtp (ISO/IEC 14496-12), the fragment
 * time box and the DVR codec info and onMetadata uuid boxes.
 */
public class AtomDetailParser
{
	public static class TrunData
	{
		public List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();
	}

	public static class SdtpData
	{
		/**
		 * One flags byte a sample.
		 */
		public byte[] data = null;
	}

	/**
	 * The sample records, by the trun flags: 0x1 data offset, 0x4 first sample flags, and a
	 * sample's 0x100 duration, 0x200 size, 0x400 flags, 0x800 composition time offset.
	 */
	public static TrunData parseTrunAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		// Byte 0 is the version, bytes 1-3 the flags, bytes 4-7 the sample count.
		int flags = BufferUtils.byteArrayToInt(data, 1, 3);
		int count = BufferUtils.byteArrayToInt(data, 4, 4);
		// Worked: flags 0x301 put the first sample at byte 12, after the data offset, and each
		// sample takes 8 bytes (duration, size).
		int pos = 8 + ((flags & 0x1) != 0 ? 4 : 0) + ((flags & 0x4) != 0 ? 4 : 0);
		TrunData ret = new TrunData();
		for (int i = 0; i < count; i++)
		{
			TrunDataRecord record = new TrunDataRecord();
			if ((flags & 0x100) != 0)
			{
				record.duration = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}
			if ((flags & 0x200) != 0)
			{
				record.size = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}
			if ((flags & 0x400) != 0)
				pos += 4;
			if ((flags & 0x800) != 0)
			{
				record.ctts = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}
			ret.records.add(record);
		}
		return ret;
	}

	public static SdtpData parseSdtpAtom(IAtom atom)
	{
		SdtpData ret = new SdtpData();
		// Skips version and flags; the rest is one byte a sample.
		ret.data = Arrays.copyOfRange(atom.getData(), 4, atom.getData().length);
		return ret;
	}

	/**
	 * Version 1 holds a 64-bit start time, version 0 a 32-bit one.
	 */
	public static UUIDDurationData parseUUIDDurationAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		UUIDDurationData ret = new UUIDDurationData();
		ret.startTime = BufferUtils.byteArrayToLong(data, 4, data[0] == 1 ? 8 : 4);
		return ret;
	}

	/**
	 * Payload: type (1 byte), codec (1 byte), codec config length (4 bytes), codec config.
	 */
	public static UUIDCodecInfoData parseUUIDCodecAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		UUIDCodecInfoData ret = new UUIDCodecInfoData();
		ret.type = data[0] & 0xff;
		ret.codec = data[1] & 0xff;
		int len = BufferUtils.byteArrayToInt(data, 2, 4);
		// A length of 0 leaves codecInfo null.
		if (len > 0)
		{
			// Copied once; the lambda returns this same array on every call.
			byte[] codecConfig = Arrays.copyOfRange(data, 6, 6 + len);
			ret.codecInfo = () -> codecConfig;
		}
		return ret;
	}

	public static UUIDMetadataData parseUUIDMetadataAtom(IAtom atom)
	{
		UUIDMetadataData ret = new UUIDMetadataData();
		ret.data = atom.getData();
		return ret;
	}
}
