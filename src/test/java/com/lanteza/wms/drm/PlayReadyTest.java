/*
 * Tests key-file parsing and PlayReady sample encryption for both AES-CTR and AES-CBC by
 * decrypting the output again with the JCE and comparing it with the input. keyInfo writes a
 * temporary key file with the smoothstreaming- prefix, decrypt undoes one encrypted run, and bytes
 * makes patterned data.
 */
package com.lanteza.wms.drm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class PlayReadyTest
{
	/**
	 * 16 ASCII bytes, so an AES-128 key.
	 */
	static final byte[] KEY = "0123456789abcdef".getBytes();

	static PlayReadyKeyInfo keyInfo(String algorithm) throws Exception
	{
		File keyFile = File.createTempFile("key", ".txt");
		Files.write(keyFile.toPath(), ("# PlayReady key\nsmoothstreaming-key-id: 01020304-0506-0708-090a-0b0c0d0e0f10\n"
			+"smoothstreaming-license-url: http://license.example/rightsmanager.asmx\n"
			+"smoothstreaming-content-key: "+Base64.encodeBytes(KEY)+"\nsmoothstreaming-checksum: 0x0a0b\n"
			+"smoothstreaming-seed: "+Base64.encodeBytes(new byte[]{9, 8, 7})+"\nsmoothstreaming-algorithm: "+algorithm+"\n").getBytes());
		return PlayReadyUtils.parseKeyFile(keyFile, "smoothstreaming-");
	}

	static byte[] bytes(int len, int seed)
	{
		byte[] ret = new byte[len];
		for (int i = 0; i < len; i++)
			ret[i] = (byte)(i * 31 + seed);
		return ret;
	}

	static byte[] decrypt(int algorithmId, byte[] iv, byte[] data) throws Exception
	{
		// CTR takes the 8-byte IV as the upper half of the counter block, whose lower half starts
		// at zero; CBC uses the 16-byte IV as it is.
		byte[] fullIv = algorithmId == 1 ? java.util.Arrays.copyOf(iv, 16) : iv;
		Cipher cipher = Cipher.getInstance(algorithmId == 1 ? "AES/CTR/NoPadding" : "AES/CBC/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(fullIv));
		// CBC decrypts whole blocks only and leaves the tail as given, so 100 bytes decrypt 96 and
		// keep 4.
		int whole = algorithmId == 1 ? data.length : data.length - data.length % 16;
		byte[] ret = data.clone();
		cipher.doFinal(data, 0, whole, ret, 0);
		return ret;
	}

	@Test
	public void keyFileAndEncryptionRoundTrips() throws Exception
	{
		PlayReadyKeyInfo ctr = keyInfo("AESCTR");
		// The key id bytes follow the GUID text in written order.
		assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16}, ctr.getKeyId());
		assertArrayEquals(KEY, ctr.getContentKey());
		// The checksum is read as hex.
		assertArrayEquals(new byte[]{10, 11}, ctr.getChecksum());
		assertArrayEquals(new byte[]{9, 8, 7}, ctr.getSeed());
		assertEquals("http://license.example/rightsmanager.asmx", ctr.getLicenseURL());
		assertEquals(1, ctr.getAlgorithmId());

		// The same checks run for a CTR key and for one parsed from "aes-cbc".
		for (PlayReadyKeyInfo keyInfo : new PlayReadyKeyInfo[]{ctr, keyInfo("aes-cbc")})
		{
			int algorithmId = keyInfo.getAlgorithmId();
			PlayReadyEncryptor encryptor = new PlayReadyEncryptor();
			encryptor.init(keyInfo);

			byte[] audio = bytes(100, 3);
			PlayReadyEncryptionResult result = PlayReadyUtils.encryptAudio(encryptor, audio, 0, audio.length);
			// Audio comes back as one encrypted fragment, with an IV of 8 bytes for CTR and 16 for
			// CBC.
			assertEquals(algorithmId == 1 ? 8 : 16, result.getIv().length);
			assertArrayEquals(audio, decrypt(algorithmId, result.getIv(), result.getFragments().getFragments().get(0).getBuffer()));

			// two NAL units (4-byte lengths) with 5 bytes each kept clear, and the tails that do
			// not fill a block
			ByteArrayOutputStream sample = new ByteArrayOutputStream();
			for (int len : new int[]{70, 40})
			{
				sample.write(new byte[]{0, 0, 0, (byte)len});
				sample.write(bytes(len, len));
			}
			byte[] video = sample.toByteArray();
			result = PlayReadyUtils.encryptVideo(encryptor, video, 0, video.length, 5);
			int total = 0;
			for (int[] segment : result.getSegments())
				total += segment[0] + segment[1];
			// The counts cover the whole sample: 74 plus 44 is 118.
			assertEquals(video.length, total);
			// Each NAL unit gives a clear count and an encrypted count. The 70-byte unit has 4
			// length bytes and 5 kept bytes clear, leaving 65, of which 64 fill whole blocks; the
			// leftover byte joins the clear part, giving 10 and 64. The 40-byte unit has 9 clear
			// plus 3 left over, so 12 and 32.
			assertEquals(List.of(10, 64, 12, 32), List.of(result.getSegments().get(0)[0], result.getSegments().get(0)[1], result.getSegments().get(1)[0], result.getSegments().get(1)[1]));

			// fragments alternate clear and encrypted; CTR runs on across the NAL units of a
			// sample, CBC starts again at each
			List<RTPPacketFragment> fragments = result.getFragments().getFragments();
			ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
			for (int i = 1; i < fragments.size(); i += 2)
				encrypted.write(fragments.get(i).getBuffer());
			byte[] ctrPlain = decrypt(1, result.getIv(), encrypted.toByteArray());
			ByteArrayOutputStream plain = new ByteArrayOutputStream();
			int ctrPos = 0;
			for (int i = 0; i < fragments.size(); i += 2)
			{
				RTPPacketFragment clear = fragments.get(i);
				// Clear fragments point into a buffer by offset and length, while encrypted
				// fragments are used whole.
				plain.write(clear.getBuffer(), clear.getOffset(), clear.getLen());
				byte[] part = fragments.get(i + 1).getBuffer();
				// CBC parts are decrypted one at a time with the IV; ctrPos only matters for CTR,
				// where it marks each run's place in the one decrypted stream.
				plain.write(algorithmId == 1 ? java.util.Arrays.copyOfRange(ctrPlain, ctrPos, ctrPos + part.length) : decrypt(2, result.getIv(), part));
				ctrPos += part.length;
			}
			assertArrayEquals(video, plain.toByteArray());

			// a content key that is no AES key: the cipher fails and no clear copy is given out
			keyInfo.setContentKey(new byte[5]);
			encryptor = new PlayReadyEncryptor();
			encryptor.init(keyInfo);
			assertTrue(PlayReadyUtils.encryptAudio(encryptor, audio, 0, audio.length).getFragments().getFragments().isEmpty());
		}
	}
}
