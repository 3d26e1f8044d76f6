// A small replacement written for this project: no served jlayer artifact has the package
// javazoom.jl.decoder.buffered, so this holder of MPEG audio frame-header fields is our own.
package javazoom.jl.decoder.buffered;

/**
 * The fields of one MPEG-1/2/2.5 audio frame header, filled in by
 * MP3BufferedDecoder.decodeHeader.
 */
public class MP3HeaderData
{
	/** Version: 3 MPEG-1, 2 MPEG-2, 0 MPEG-2.5 (the 2-bit header field). */
	public int h_version = 0;
	/** Layer 1, 2 or 3. */
	public int h_layer = 0;
	/** 1 when no CRC follows the header. */
	public int h_protection_bit = 0;
	/**
	 * Index into the bit rate table. 0 is free format, and 15 never passes isValidHeader.
	 */
	public int h_bitrate_index = 0;
	/** Sampling frequency index 0 to 2 (see MP3BufferedDecoder.frequency). */
	public int h_sample_frequency = 0;
	/**
	 * 1 adds one slot to the frame: one byte, or four bytes in layer I.
	 */
	public int h_padding_bit = 0;
	public int h_private_bit = 0;
	/** Channel mode: 0 stereo, 1 joint stereo, 2 dual channel, 3 single channel. */
	public int h_mode = 0;
	/**
	 * Only meaningful when h_mode is joint stereo.
	 */
	public int h_mode_extension = 0;
	public int h_copyright = 0;
	public int h_original = 0;
	public int h_emphasis = 0;
	/** Bit rate in bits per second, 0 for free format. */
	public int bitrate = 0;
	/** Whole frame length in bytes, header included; 0 for free format. */
	public int framesize = 0;
	/** Samples per frame (384, 1152 or 576). */
	public int samples_per_frame = 0;
	/** Offset in the buffer at which syncHeader found the header. */
	public int header_offset = 0;
	/** Header bits that stay fixed within a stream, set by an initial-sync decodeHeader. */
	public int syncword = 0;
}
