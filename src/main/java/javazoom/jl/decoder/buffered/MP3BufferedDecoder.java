// A small replacement written for this project: no served jlayer artifact has the package
// javazoom.jl.decoder.buffered, so this MPEG audio frame-header parser is our own. It parses
// frame headers only; it decodes no audio.
package javazoom.jl.decoder.buffered;

/**
 * Finds and decodes MPEG-1/2/2.5 audio (layer I, II, III) frame headers in a byte buffer
 * (ISO 11172-3 2.4.2.3, ISO 13818-3).
 */
public class MP3BufferedDecoder
{
	/** Any valid header syncs. */
	public static final byte INITIAL_SYNC = 0;
	/** A header must also match the fixed bits remembered by an initial-sync decodeHeader. */
	public static final byte STRICT_SYNC = 1;

	/**
	 * Values of the 2-bit version field. Value 1 is reserved and isValidHeader rejects it.
	 */
	private static final int VERSION_MPEG25 = 0;
	private static final int VERSION_MPEG2 = 2;
	private static final int VERSION_MPEG1 = 3;

	/** sync, version, layer and sampling frequency stay the same within a stream */
	private static final int FIXED_MASK = 0xfffe0c00;

	/**
	 * Indexed [h_version][h_sample_frequency]. The zero row keeps the raw 2-bit version usable as
	 * an index.
	 */
	private static final int[][] FREQUENCIES =
	{
		{11025, 12000, 8000},	// MPEG-2.5
		{0, 0, 0},				// reserved
		{22050, 24000, 16000},	// MPEG-2
		{44100, 48000, 32000},	// MPEG-1
	};

	// kbit/s by [MPEG-1 ? 0 : 1][layer-1][bitrate index]
	private static final int[][][] BITRATES =
	{
		{
			{0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
			{0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
			{0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
		},
		{
			{0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
			{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160},
			{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160},
		},
	};

	/**
	 * Looks for a frame header in buf, from the start, and returns its 32 bits (first byte
	 * most significant), or 0 when buf holds no valid header. With STRICT_SYNC the header must
	 * also match hd.syncword. The offset where it was found goes to hd.header_offset.
	 */
	public static int syncHeader(byte syncmode, byte[] buf, MP3HeaderData hd)
	{
		if (buf == null)
			return 0;
		// i + 4 <= length keeps the 4-byte read inside buf, so buffers shorter than 4 bytes return
		// 0. A valid header has its top 11 bits set, so 0 never collides with a real one.
		for (int i = 0; i + 4 <= buf.length; i++)
		{
			// The & 0xff stops sign extension of bytes 0x80 and up.
			int header = ((buf[i] & 0xff) << 24) | ((buf[i + 1] & 0xff) << 16) | ((buf[i + 2] & 0xff) << 8) | (buf[i + 3] & 0xff);
			if (!isValidHeader(header))
				continue;
			// syncword 0 means no initial sync has happened, so strict mode then accepts any valid
			// header. FIXED_MASK leaves out the protection bit, so frames with and without CRC
			// both match.
			if (syncmode == STRICT_SYNC && hd != null && hd.syncword != 0 && (header & FIXED_MASK) != hd.syncword)
				continue;
			if (hd != null)
				hd.header_offset = i;
			return header;
		}
		return 0;
	}

	/**
	 * Splits the header into hd's fields and works out the bit rate, frame size and samples per
	 * frame. With INITIAL_SYNC as syncmode, the stream's fixed header bits are remembered in
	 * hd.syncword for later STRICT_SYNC calls.
	 */
	public static void decodeHeader(int header, int syncmode, MP3HeaderData hd)
	{
		hd.h_version = (header >>> 19) & 0x03;
		// The layer field counts down: 3 gives layer 1 and 1 gives layer 3. Reserved 0 would give
		// 4, which isValidHeader rejects.
		hd.h_layer = 4 - ((header >>> 17) & 0x03);
		hd.h_protection_bit = (header >>> 16) & 0x01;
		hd.h_bitrate_index = (header >>> 12) & 0x0f;
		hd.h_sample_frequency = (header >>> 10) & 0x03;
		hd.h_padding_bit = (header >>> 9) & 0x01;
		hd.h_private_bit = (header >>> 8) & 0x01;
		hd.h_mode = (header >>> 6) & 0x03;
		hd.h_mode_extension = (header >>> 4) & 0x03;
		hd.h_copyright = (header >>> 3) & 0x01;
		hd.h_original = (header >>> 2) & 0x01;
		hd.h_emphasis = header & 0x03;

		if (syncmode == INITIAL_SYNC)
			hd.syncword = header & FIXED_MASK;

		// Zeroed first, so an invalid header never leaves the previous frame's values behind.
		hd.bitrate = 0;
		hd.framesize = 0;
		hd.samples_per_frame = 0;
		if (!isValidHeader(header))
			return;

		boolean isMPEG1 = hd.h_version == VERSION_MPEG1;
		// Index 15 never gets here, so 15-entry rows suffice. Index 0 is free format and gives
		// bitrate 0, e.g. MPEG-1 layer III with index 9 gives 128000.
		hd.bitrate = BITRATES[isMPEG1 ? 0 : 1][hd.h_layer - 1][hd.h_bitrate_index] * 1000;
		int freq = frequency(hd);

		if (hd.h_layer == 1)
			hd.samples_per_frame = 384;
		else if (hd.h_layer == 3 && !isMPEG1)
			hd.samples_per_frame = 576;
		else
			hd.samples_per_frame = 1152;

		if (hd.bitrate > 0 && freq > 0)
		{
			if (hd.h_layer == 1)
				hd.framesize = (12 * hd.bitrate / freq + hd.h_padding_bit) * 4;
			else
				hd.framesize = (hd.samples_per_frame / 8) * hd.bitrate / freq + hd.h_padding_bit;
		}
	}

	/**
	 * Sample rate in Hz of the decoded header, 0 if its version or frequency index is reserved.
	 */
	public static int frequency(MP3HeaderData hd)
	{
		// The fields are public and may hold any int. Reserved version 1 hits the zero row.
		if (hd.h_version < 0 || hd.h_version > 3 || hd.h_sample_frequency < 0 || hd.h_sample_frequency > 2)
			return 0;
		return FREQUENCIES[hd.h_version][hd.h_sample_frequency];
	}

	/**
	 * 11 sync bits set, and no reserved version, layer, bit rate index or frequency.
	 */
	private static boolean isValidHeader(int header)
	{
		// The 11 sync bits are the top bits 31 to 21.
		if ((header & 0xffe00000) != 0xffe00000)
			return false;
		int version = (header >>> 19) & 0x03;
		int layer = (header >>> 17) & 0x03;
		int bitrateIndex = (header >>> 12) & 0x0f;
		int frequencyIndex = (header >>> 10) & 0x03;
		// Reserved values are version 1, layer field 0, bitrate index 15 and frequency index 3.
		return version != 1 && layer != 0 && bitrateIndex != 0x0f && frequencyIndex != 3;
	}
}
