/*
 * Helpers that load PlayReady key settings and apply a PlayReadyEncryptor to media samples.
 * parseKeyFile fills a PlayReadyKeyInfo, whose algorithm id later selects CTR or CBC inside the
 * encryptor. encryptAudio and encryptVideo each run one startEncrypt, encryptChunk and stopEncrypt
 * cycle per sample and collect the sample IV and the output fragments in a
 * PlayReadyEncryptionResult. For video, the clear and encrypted size of each NAL unit is also
 * recorded.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.io.File;
import java.util.Map;

public class PlayReadyUtils
{

	public static String algorithmIdToString(int algorithmId)
	{
		String algorithm = "NONE";
        
        // Any id other than 1 or 2 gives NONE.
        switch(algorithmId)
        {
        	case 1:
        	{
        		algorithm = "AESCTR";
        	}
        	break;
        	case 2:
        	{
        		algorithm = "AESCBC";
        	}
        	break;
        }
        
        return algorithm;
	}
	
	public static PlayReadyKeyInfo parseKeyFile(File keyFile, String propPrefix)
	{
		String value = null;
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();

		Map<String, String> keyData = HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);


		// Each setting is looked up under propPrefix plus its name; a missing or unconvertible
		// value leaves that field as the new key info had it.
		value = keyData.get(propPrefix+"key-id");
		if (value != null)
		{
			// Dashes are stripped from the key id and 0x is prefixed before conversion, which the
			// other values do not get.
			byte[] keyID = HTTPStreamerUtils.keyFileStrToBytes("0x" + value.replace("-", ""));
			if (keyID != null)
				keyInfo.setKeyId(keyID);
		}
		
		value = keyData.get(propPrefix+"license-url");
		if (value != null)
			keyInfo.setLicenseURL(value);

		value = keyData.get(propPrefix+"content-key");
		if (value != null)
		{
			byte[] contentKey = HTTPStreamerUtils.keyFileStrToBytes(value);
			if (contentKey != null)
				keyInfo.setContentKey(contentKey);
		}

		value = keyData.get(propPrefix+"checksum");
		if (value != null)
		{
			byte[] checksum = HTTPStreamerUtils.keyFileStrToBytes(value);
			if (checksum != null)
				keyInfo.setChecksum(checksum);
		}

		value = keyData.get(propPrefix+"seed");
		if (value != null)
		{
			byte[] seed = HTTPStreamerUtils.keyFileStrToBytes(value);
			if (seed != null)
				keyInfo.setSeed(seed);
		}
		
		value = keyData.get(propPrefix+"algorithm");
		if (value != null)
		{
			// Matching is by case-insensitive substring with cbc checked first, so a value naming
			// both gives 2, and a value naming neither keeps the existing id.
			if(value.toLowerCase().indexOf("cbc") >= 0)
				keyInfo.setAlgorithmId(2);
			else if(value.toLowerCase().indexOf("ctr") >= 0)
				keyInfo.setAlgorithmId(1);
		}

		return keyInfo;
	}
	
	public static PlayReadyEncryptionResult encryptAudio(PlayReadyEncryptor encryptor, byte[] data, int offset, int size)
	{
		PlayReadyEncryptionResult drmResult = new PlayReadyEncryptionResult();

		// One IV per sample, and the whole range is encrypted as a single chunk; if that returns
		// null, the result carries the IV with no fragment.
		drmResult.setIv(encryptor.startEncrypt());

		byte[] encryptedBuf = encryptor.encryptChunk(data, offset, size);
		if (encryptedBuf != null)
			drmResult.getFragments().addPacketFragment(new RTPPacketFragment(encryptedBuf, 0, encryptedBuf.length));

		encryptor.stopEncrypt();

		return drmResult;
	}

	public static PlayReadyEncryptionResult encryptVideo(PlayReadyEncryptor encryptor, byte[] data, int offset, int size, int clearByteSize)
	{
		PlayReadyEncryptionResult drmResult = new PlayReadyEncryptionResult();

		drmResult.setIv(encryptor.startEncrypt());

		int p = 0;
		RTPPacketFragmentList fragments = drmResult.getFragments();

		boolean blockAligned = encryptor.isBlockAligned();
		int blockSize = encryptor.getBlockSize();
		
		// Each NAL unit is a 4-byte length followed by that many bytes; parsing stops at a
		// non-positive length or at one that runs past size, and bytes after that point are left
		// out of the result.
		while (p + 4 <= size)
		{
			int nalLen = BufferUtils.byteArrayToInt(data, offset + p, 4);
			if (nalLen <= 0 || p + 4 + nalLen > size)
				break;

			// The clear part counts from the start of the length prefix and is capped at the
			// unit's full size.
			int clearBytes = clearByteSize;
			if (clearBytes > nalLen + 4)
				clearBytes = nalLen + 4;

			int encryptBytes = nalLen + 4 - clearBytes;
			int blockAlignPad = 0;
			
			// The remainder moves to the clear part: nalLen 100 with clearByteSize 20 gives 104
			// bytes and 84 to encrypt, the pad is 84 % 16 = 4, so 24 bytes stay clear and 80 are
			// encrypted.
			if (blockAligned)
				blockAlignPad = encryptBytes % blockSize;

			clearBytes += blockAlignPad;
			encryptBytes -= blockAlignPad;

			fragments.addPacketFragment(new RTPPacketFragment(data, offset + p, clearBytes));

			if (encryptBytes > 0)
			{
				// All units share the IV from the single startEncrypt, so in CTR mode the block
				// counter keeps running across the units of the sample.
				byte[] encryptedBuf = encryptor.encryptChunk(data, offset + p + clearBytes, encryptBytes);
				if (encryptedBuf != null)
					fragments.addPacketFragment(new RTPPacketFragment(encryptedBuf, 0, encryptedBuf.length));
			}

			// Sizes are recorded even when encryption returned null and no encrypted fragment was
			// added.
			drmResult.addSegment(clearBytes, encryptBytes);

			p += (nalLen + 4);
			if (p >= size)
				break;
		}

		encryptor.stopEncrypt();

		return drmResult;
	}

}
