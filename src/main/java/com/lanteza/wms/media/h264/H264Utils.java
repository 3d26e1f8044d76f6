package com.lanteza.wms.media.h264;

import com.lanteza.util.BitReader;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * H.264 helpers for the AVCDecoderConfigurationRecord (avcC, ISO 14496-15 5.2.4.1) and the
 * sequence parameter set (ISO 14496-10 7.3.2.1).
 */
public class H264Utils
{
	/**
	 * Splits the avcC record in buf[offset..offset+len) into its SPS and PPS NAL units. A record
	 * with more than one SPS keeps the first. Returns null if the record is not version 1 or its
	 * lengths run past len.
	 */
	public static H264CodecConfigParts breakApartAVCC(byte[] buf, int offset, int len)
	{
		// The 6 bytes are version, profile, compatibility, level, length size and SPS count.
		if (buf == null || offset < 0 || len < 6 || offset + len > buf.length)
			return null;
		if ((buf[offset] & 0xff) != 1)
			return null;

		H264CodecConfigParts parts = new H264CodecConfigParts();
		int end = offset + len;
		// Skips the five fixed header bytes up to lengthSizeMinusOne.
		int pos = offset + 5;
		// Only the low 5 bits are the count; the top 3 bits are reserved.
		int numSPS = buf[pos++] & 0x1f;
		for (int i = 0; i < numSPS; i++)
		{
			if (pos + 2 > end)
				return null;
			// Every NAL length here is 16-bit big-endian.
			int spsLen = ((buf[pos] & 0xff) << 8) | (buf[pos + 1] & 0xff);
			pos += 2;
			if (pos + spsLen > end)
				return null;
			// Later SPS entries are bounds-checked and skipped.
			if (parts.sps == null)
			{
				parts.sps = new byte[spsLen];
				System.arraycopy(buf, pos, parts.sps, 0, spsLen);
			}
			pos += spsLen;
		}

		// a record that ends right after its SPS has no PPS
		if (pos >= end)
			return parts;

		// Unlike the SPS count, the PPS count uses all 8 bits.
		int numPPS = buf[pos++] & 0xff;
		for (int i = 0; i < numPPS; i++)
		{
			if (pos + 2 > end)
				return null;
			int ppsLen = ((buf[pos] & 0xff) << 8) | (buf[pos + 1] & 0xff);
			pos += 2;
			if (pos + ppsLen > end)
				return null;
			byte[] pps = new byte[ppsLen];
			System.arraycopy(buf, pos, pps, 0, ppsLen);
			parts.ppss.add(pps);
			pos += ppsLen;
		}
		return parts;
	}

	public static H264CodecConfigInfo decodeAVCC(byte[] buf)
	{
		return decodeAVCC(buf, 0);
	}

	/**
	 * Reads the picture size from the SPS of the avcC record that starts at offset and runs to
	 * the end of buf. Returns null if there is no SPS or it cannot be parsed.
	 */
	public static H264CodecConfigInfo decodeAVCC(byte[] buf, int offset)
	{
		if (buf == null || offset < 0 || offset > buf.length)
			return null;
		H264CodecConfigParts parts = breakApartAVCC(buf, offset, buf.length - offset);
		// Fewer than 4 bytes cannot hold the NAL header, profile, constraint flags and level.
		if (parts == null || parts.sps == null || parts.sps.length < 4)
			return null;

		try
		{
			return decodeSPS(parts.sps);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(H264Utils.class).debug("H264Utils.decodeAVCC: " + e.toString());
			return null;
		}
	}

	private static H264CodecConfigInfo decodeSPS(byte[] spsNAL)
	{
		// Start 1 skips the NAL header byte. The emulation bytes must go before parsing, or the
		// exp-Golomb reads would go out of step.
		BitReader br = new BitReader(removeEmulationPrevention(spsNAL, 1));

		int profileIdc = br.getInt(8);
		br.getInt(8); // constraint flags
		br.getInt(8); // level_idc
		readUE(br); // seq_parameter_set_id

		int chromaFormatIdc = 1;
		boolean separateColourPlane = false;
		// Only these profiles carry chroma_format_idc and the bit depths; all other profiles are
		// 4:2:0, chroma format 1.
		if (profileIdc == 100 || profileIdc == 110 || profileIdc == 122 || profileIdc == 244 || profileIdc == 44 || profileIdc == 83 || profileIdc == 86 || profileIdc == 118 || profileIdc == 128 || profileIdc == 138 || profileIdc == 139 || profileIdc == 134 || profileIdc == 135)
		{
			chromaFormatIdc = readUE(br);
			if (chromaFormatIdc == 3)
				separateColourPlane = br.getBit() == 1;
			readUE(br); // bit_depth_luma_minus8
			readUE(br); // bit_depth_chroma_minus8
			br.getBit(); // qpprime_y_zero_transform_bypass_flag
			if (br.getBit() == 1) // seq_scaling_matrix_present_flag
			{
				// 4:4:4 has six 4x4 and six 8x8 lists; the other formats have six 4x4 and two 8x8.
				int count = chromaFormatIdc != 3 ? 8 : 12;
				for (int i = 0; i < count; i++)
				{
					if (br.getBit() == 1)
						skipScalingList(br, i < 6 ? 16 : 64);
				}
			}
		}

		readUE(br); // log2_max_frame_num_minus4
		int picOrderCntType = readUE(br);
		if (picOrderCntType == 0)
			readUE(br); // log2_max_pic_order_cnt_lsb_minus4
		else if (picOrderCntType == 1)
		{
			br.getBit(); // delta_pic_order_always_zero_flag
			readSE(br); // offset_for_non_ref_pic
			readSE(br); // offset_for_top_to_bottom_field
			int numRefFramesInCycle = readUE(br);
			for (int i = 0; i < numRefFramesInCycle; i++)
				readSE(br); // offset_for_ref_frame
		}
		readUE(br); // max_num_ref_frames
		br.getBit(); // gaps_in_frame_num_value_allowed_flag
		int picWidthInMbsMinus1 = readUE(br);
		int picHeightInMapUnitsMinus1 = readUE(br);
		int frameMbsOnly = br.getBit();
		if (frameMbsOnly == 0)
			br.getBit(); // mb_adaptive_frame_field_flag
		br.getBit(); // direct_8x8_inference_flag

		int cropLeft = 0;
		int cropRight = 0;
		int cropTop = 0;
		int cropBottom = 0;
		if (br.getBit() == 1) // frame_cropping_flag
		{
			cropLeft = readUE(br);
			cropRight = readUE(br);
			cropTop = readUE(br);
			cropBottom = readUE(br);
		}

		H264CodecConfigInfo info = new H264CodecConfigInfo();
		info.width = (picWidthInMbsMinus1 + 1) * 16;
		// With frame_mbs_only 0 the map units are field pairs, so the height doubles, e.g.
		// picHeightInMapUnitsMinus1 33 gives 2*34*16 = 1088.
		info.height = (2 - frameMbsOnly) * (picHeightInMapUnitsMinus1 + 1) * 16;

		// crop units (7.4.2.1.1): ChromaArrayType 0 counts luma samples, otherwise chroma samples
		int chromaArrayType = separateColourPlane ? 0 : chromaFormatIdc;
		int cropUnitX = 1;
		// For 4:2:0 progressive the crop unit is 2x2, so 1920x1088 with cropBottom 4 displays as
		// 1920x1080.
		int cropUnitY = 2 - frameMbsOnly;
		if (chromaArrayType != 0)
		{
			int subWidthC = chromaArrayType == 3 ? 1 : 2;
			int subHeightC = chromaArrayType == 1 ? 2 : 1;
			cropUnitX = subWidthC;
			cropUnitY = subHeightC * (2 - frameMbsOnly);
		}
		info.displayWidth = info.width - cropUnitX * (cropLeft + cropRight);
		info.displayHeight = info.height - cropUnitY * (cropTop + cropBottom);
		// A crop that leaves no picture is ignored, and the coded size is reported instead.
		if (info.displayWidth <= 0 || info.displayHeight <= 0)
		{
			info.displayWidth = info.width;
			info.displayHeight = info.height;
		}
		return info;
	}

	/**
	 * Copies the NAL unit from start on, dropping each emulation prevention byte (the 03 of
	 * 00 00 03).
	 */
	private static byte[] removeEmulationPrevention(byte[] nal, int start)
	{
		byte[] out = new byte[Math.max(0, nal.length - start)];
		int len = 0;
		int zeros = 0;
		for (int i = start; i < nal.length; i++)
		{
			int b = nal[i] & 0xff;
			// Only a 03 after two zeros is dropped. The count resets afterwards, so in 00 00 03 00
			// 00 03 both 03 bytes go.
			if (zeros >= 2 && b == 0x03)
			{
				zeros = 0;
				continue;
			}
			out[len++] = (byte)b;
			zeros = b == 0 ? zeros + 1 : 0;
		}
		byte[] ret = new byte[len];
		System.arraycopy(out, 0, ret, 0, len);
		return ret;
	}

	private static void skipScalingList(BitReader br, int size)
	{
		int lastScale = 8;
		int nextScale = 8;
		for (int j = 0; j < size; j++)
		{
			if (nextScale != 0)
			{
				int deltaScale = readSE(br);
				// The scale wraps modulo 256. A next scale of 0 means the rest of the list repeats
				// lastScale and no more codes are read.
				nextScale = (lastScale + deltaScale + 256) % 256;
			}
			lastScale = nextScale == 0 ? lastScale : nextScale;
		}
	}

	/**
	 * Unsigned exp-Golomb code ue(v).
	 */
	private static int readUE(BitReader br)
	{
		int leadingZeros = 0;
		while (br.getBit() == 0)
		{
			leadingZeros++;
			// Over 31 leading zeros the value cannot fit an int.
			if (leadingZeros > 31)
				throw new IllegalStateException("H264Utils.readUE: bad exp-Golomb code");
		}
		if (leadingZeros == 0)
			return 0;
		// n leading zeros give 2^n - 1 plus the next n bits, e.g. 00101 is 3 + 1 = 4.
		return (int)((1L << leadingZeros) - 1 + (br.getInt(leadingZeros) & 0xffffffffL));
	}

	/**
	 * Signed exp-Golomb code se(v): 1, 2, 3, 4 map to 1, -1, 2, -2.
	 */
	private static int readSE(BitReader br)
	{
		int codeNum = readUE(br);
		return (codeNum & 0x01) == 1 ? (codeNum + 1) / 2 : -(codeNum / 2);
	}
}
