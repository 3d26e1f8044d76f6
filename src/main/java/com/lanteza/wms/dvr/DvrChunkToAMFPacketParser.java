/*
 * Rebuilds AMF packets from DVR chunks whose fragments hold atom trees with moof, traf, trun, sdtp
 * and mdat atoms. For an audio or video chunk, each fragment is parsed in turn. When the codec
 * uuid atom carries config bytes, a codec config packet comes first. After that there is one
 * packet per trun record, with header bytes prepended to the sample bytes taken in order from
 * mdat. Fragment times are divided by 10000 to give packet timecodes. Metadata chunks take a
 * separate path and give one packet that wraps the stored metadata bytes.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriter;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.TrunDataRecord;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.parsers.atom.UUIDDurationData;
import com.lanteza.wms.parsers.atom.UUIDMetadataData;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Parsing DVR chunk files into AMF packets
 * 
 *
 */
public class DvrChunkToAMFPacketParser 
{

	private static final String CLASSNAME = "DvrChunkToAMFPacketParser";
	
	
	// number of header bytes prepended to the sample data of each packet type
	private static final int VIDEO_PACKET_DELTA = 5;
    /**
     * AAC prepends a codec byte and a packet type byte; MP3 and other audio prepend only the codec
     * byte.
     */
    private static final int AUDIO_AAC_PACKET_DELTA = 2;
    private static final int AUDIO_MP3_PACKET_DELTA = 1;
    private static final int AUDIO_NON_AAC_PACKET_DELTA = 1;

   	/**
   	 * Written into the second header byte of video and AAC packets to tell config data (0) apart
   	 * from frame data (1).
   	 */
   	private static final byte IS_CODEC_CONFIG = (byte) 0;
    private static final byte IS_FRAME_DATA = (byte) 1;

    
    /**
     * Create a list of AMF packets parsed from the DVR chunk
     * 
     * @param dvrChunk DVR chunk object parsed into an atom tree
     * @return list of AMF packets
     */
    public List<AMFPacket> createAMFPacketsFromAVChunk(DvrChunk dvrChunk) 
    {
        // Both values are reset at the start of each fragment, so timing never carries over from
        // one fragment to the next.
        long lastTimecode = 0;
        long timeIndex = 0;
        
        List<AMFPacket> amfPackets = new ArrayList<AMFPacket>();
       	AMFPacket amfPacket = null;
       	     	
        for (RTPPacketFragment fragment : dvrChunk.getFragmentList().getFragments())
        {
        	byte[] fileChunkData = fragment.getBuffer();
        	
       	    AtomBytesToTree bytesToTree = new AtomBytesToTree();
    	    IAtom rootAtom = bytesToTree.bytesToAtoms(fileChunkData);
    	 
    	    // Each fragment must hold moof with traf, and traf must hold the duration uuid, sdtp
    	    // and trun atoms; these lookups are used without null checks.
    	    IAtom moof = rootAtom.getAtom("moof");
    	    IAtom traf = moof.getAtom("traf");
    	
    	    IAtom codecAtom = moof.getAtom("uuid", DvrChunkCreator.CODEC_INFO_GUID_BYTES);
    	    UUIDCodecInfoData codecData = AtomDetailParser.parseUUIDCodecAtom(codecAtom);
    	
    	    // The codec type (9 for video, 8 for audio) sets the header layout of every sample
    	    // packet in this fragment.
    	    int type = codecData.type;
    	    // The config packet is emitted once per fragment, so a chunk with several fragments
    	    // repeats it before each run of samples.
    	    AMFPacket configPacket = createCodecConfigPacket(codecData);
    	    if (configPacket != null)
    	   	    amfPackets.add(configPacket);
    	
    	    IAtom durationAtom = traf.getAtom("uuid", SmoothStreamingFragmentWriter.DURATION_GUID_BYTES);
    	    UUIDDurationData durationData = AtomDetailParser.parseUUIDDurationAtom(durationAtom);
    	
    	    byte[] keyFrameArray = null;
    	    IAtom sdtpAtom = traf.getAtom("sdtp");
    	
    	    // The sdtp bytes are indexed by trun record number, so there must be at least as many
    	    // bytes as records.
    	    keyFrameArray = AtomDetailParser.parseSdtpAtom(sdtpAtom).data;
    	
    	    IAtom trunAtom = traf.getAtom("trun");
    	
    	    List<TrunDataRecord> records = AtomDetailParser.parseTrunAtom(trunAtom).records;
    	
    	    // For example, a start time of 50000000 gives an absolute timecode of 5000 for the
    	    // first sample.
    	    lastTimecode = durationData.startTime / 10000;
    	    timeIndex = 0;
    	
    	    int recordCount = records.size();
    	
    	    IAtom mdatAtom = rootAtom.getAtom("mdat");
    	    // Samples sit back to back in mdat in trun order; the offset below advances by each
    	    // record's size.
    	    byte[] fragmentBuffer = mdatAtom.getData();
    	    int sampleByteIndex = 0;
    	    for (int i = 0; i < recordCount; i++)
    	    {
    	    	TrunDataRecord trunRecord = records.get(i);
    	        // The ctts value is scaled the same way and written into the 3-byte field after
    	        // the flag byte; for example, 400000 becomes 40.
    	        long frameDelta = trunRecord.ctts / 10000;
    	       
    	        // start out with a zero index
    	        int startIndex = 0;
    	
    	        byte[] data = null;
    	        int clipLength = trunRecord.size;
    	        if (type == 9)	// video
    	        {
    	        	// add 5 to the clipLength
    	            startIndex = VIDEO_PACKET_DELTA;
    	            data = new byte[ clipLength + startIndex ];
    	
    	            // Only an sdtp byte of exactly 0x24 gets the 0x17 header byte; any other value
    	            // gets 0x27.
    	            int videoDataSampleAndCodec = (keyFrameArray[i] == 0x24 ? 0x17 : 0x27);
    	
    	            data[0] = (byte) videoDataSampleAndCodec;
    	            data[1] = IS_FRAME_DATA;
    	
    	            BufferUtils.longToByteArray(frameDelta, data, 2, 3);
    	        }
    	        else if (type == 8)	// audio
    	        {
    	        	// add 1 (mp3 and others) or 2 (aac) to the clipLength
    	            if (codecData.codec == 10)	// AAC
    	            {
    	                startIndex = AUDIO_AAC_PACKET_DELTA;
    	                data = new byte[ clipLength + startIndex ];
    	                data[0] = (byte) (0xAF);            // AAC, RATE = 3, BITS = 1, TYPE = 1
    	                data[1] = IS_FRAME_DATA;
    	            }
    	            else if (codecData.codec == 2)	// MP3
    	            {
    	                  
    	                  startIndex = AUDIO_MP3_PACKET_DELTA;
    	                  data = new byte[ clipLength + startIndex ];
    	                  data[0] = 0x2F;
    	            }
    	            else
    	            {
    	                startIndex = AUDIO_NON_AAC_PACKET_DELTA;
      	                data = new byte[ clipLength + startIndex ];
    	                // the chunk keeps only the codec id of the header byte
    	                data[0] = (byte) (codecData.codec << 4);
    	            }
    	        }
    	        
    	        // The sample bytes are copied just after the header, so the buffer holds the
    	        // header followed by clipLength bytes.
    	        System.arraycopy(fragmentBuffer, sampleByteIndex, data, startIndex, clipLength);
    	
    	        amfPacket = new AMFPacket();
    	        amfPacket.setDataBuffer(data);
    	        // The absolute time is the fragment start plus the earlier durations, while the
    	        // relative timecode holds the previous sample's duration (0 for the first). With a
    	        // start of 50000000 and durations of 333333, packets get 5000/0, 5033/33 and
    	        // 5066/33, because each duration is truncated to 33 on its own.
    	        amfPacket.setAbsTimecode(lastTimecode);
    	        amfPacket.setTimecode(timeIndex);
    	        amfPacket.setType(type);
    	        amfPackets.add(amfPacket);
    	        
    	        sampleByteIndex += clipLength;
    	        timeIndex = trunRecord.duration / 10000;
    	        lastTimecode += timeIndex;
    	    }
        }

        return amfPackets;
    }
    
    
    
    /**
     * Create the packet that contains the AMF Onmetadata packet data from the metadata DVR chunk
     * 
     * @param dvrChunk metadata DVR chunk object
     * @return AMF packet containing AMF Onmetadata data
     */
    public AMFPacket createAMFPacketFromMetadataChunk(DvrChunk dvrChunk) 
    {
       	// Stays null when there is no moof or no metadata uuid atom.
       	AMFPacket metadataPacket = null; 
       	
       	// Only the first fragment is read; the list must hold at least one fragment.
       	RTPPacketFragment fragment = dvrChunk.getFragmentList().getFragments().get(0);
       	
       	byte[] fileChunkData = fragment.getBuffer();
       	
       	AtomBytesToTree bytesToTree = new AtomBytesToTree();
   	    IAtom rootAtom = bytesToTree.bytesToAtoms(fileChunkData);
   	 
   	    IAtom moof = rootAtom.getAtom("moof");
   	    if (moof != null)
   	    {
       	    IAtom metaAtom = moof.getAtom("uuid", DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES);

       	    System.out.println("metaAtom: " + metaAtom);
       	    
       	    if (metaAtom != null)
       	    {
       	    	UUIDMetadataData metaData = AtomDetailParser.parseUUIDMetadataAtom(metaAtom);
       	    	// Once the atom is found, a packet is returned even when its data is null or
       	    	// empty, and in that case no buffer is set.
       	    	metadataPacket = new AMFPacket();
       	    	byte[] metadataBytes = metaData.data;
       	    	if (metadataBytes != null)
       	    	{
       	    		int length = metadataBytes.length;
       	    		if (length > 0)
       	    		{
       	    			// Copied into a new array, so the packet does not share the parsed atom's
       	    			// array.
       	    			byte[] amfdata = new byte[length];
       	    			System.arraycopy(metadataBytes, 0, amfdata, 0, length);
       	    			metadataPacket.setDataBuffer(amfdata);
       	    		}
       	    	}
       	    }
   	    }
       	
       	return metadataPacket;
    }
    


    /**
     * Create AMF packet with the codec config data for the AV DVR chunk.
     * 
     * @param codecData parsed codec atom containing data for the GUID codecinfo object
     * @return AMF packet wrapping the codec config data
     */
    private AMFPacket createCodecConfigPacket(UUIDCodecInfoData codecData) 
    {
        AMFPacket amfPacket = null;
        // Returns null if the codec data, its codec info or the config bytes are missing; the
        // caller then adds no config packet.
        if (codecData == null)
            return null;

        IMediaCodecInfo mediaInfo = codecData.codecInfo;
        if (mediaInfo == null)
            return null;

        byte[] codecBytes = mediaInfo.getCodecConfig();
        if (codecBytes == null)
            return null;
        
        int length = codecBytes.length;
        
        amfPacket = new AMFPacket();
        amfPacket.setType(codecData.type);
        
        // if type is video, prepend with 5 header bytes (codec byte, config flag, zero composition time)
        byte[] data = null;
        int startIndex = 0;
        if (codecData.type == 9)	// video
        {
        	startIndex = VIDEO_PACKET_DELTA;
        	
            data = new byte[length + startIndex];
            // The codec id is ORed into the low bits of 0x10; for example, codec 7 gives 0x17.
            int videoDataSampleAndCodec = (0x10 | codecData.codec);
            data[0] = (byte) videoDataSampleAndCodec;
            data[1] = IS_CODEC_CONFIG;
            // The three bytes after the config flag are zero for config packets.
            data[2] = 0x00;
            data[3] = 0x00;
            data[4] = 0x00;
        }
        else if (codecData.type == 8)	// audio
        {
            // if codec is AAC, prepend with 0xAF
            if (codecData.codec == 10)	// AAC
            {
            	startIndex = AUDIO_AAC_PACKET_DELTA;
            	
            	data = new byte[length + startIndex];
                data[0] = (byte) 0xAF;
                data[1] = IS_CODEC_CONFIG;
            }
            else if (codecData.codec == 2)	// MP3
            {
            	startIndex = AUDIO_MP3_PACKET_DELTA;
            	
            	data = new byte[length + startIndex];
                data[0] = 0x2F;   
            }
            else
            {
            	startIndex = AUDIO_NON_AAC_PACKET_DELTA;
            	
            	data = new byte[length + startIndex];
                // The codec id is shifted into the high nibble and the low nibble is left 0; for
                // example, codec 11 gives 0xB0.
                data[0] = (byte) (codecData.codec << 4);
            }
        }
        
        // Zero-length config bytes give a packet that holds only the header bytes.
        if (length > 0)
            System.arraycopy(codecBytes, 0, data, startIndex, length);
            
        amfPacket.setDataBuffer(data);
        
        return amfPacket;
	}

	
}
