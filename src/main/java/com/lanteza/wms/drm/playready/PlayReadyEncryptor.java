/*
 * Encrypts media samples with AES under the content key of a PlayReadyKeyInfo, either in a
 * hand-built counter mode or in CBC mode, chosen by the key's algorithm id. init must run first:
 * it registers the Bouncy Castle provider once, picks a random 64-bit IV and prepares the cipher.
 * For each sample, startEncrypt fixes that sample's IV and resets the block counter, then one or
 * more encryptChunk calls share that IV and counter, and stopEncrypt ends the sample. Because this
 * per-sample state lives in the instance, chunks of different samples must not interleave on one
 * encryptor.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PlayReadyEncryptor
{
	/**
	 * Shared by every instance: registration is tried only while this is true, and it is cleared
	 * after the first try whether or not that try succeeded.
	 */
	public static boolean initProvider = true;
	
	public static final int CTR_IVSIZESMALL = 8;
	public static final int CTR_IVSIZELARGE = 16;
	
	private SecretKeySpec key = null;
	private Cipher cipher = null;
	private PlayReadyKeyInfo keyInfo = null;
	/**
	 * Next IV value: startEncrypt turns it into bytes and then increments it, so consecutive
	 * samples get consecutive IVs starting from a random value.
	 */
	private long iv = 0;
	/**
	 * Keystream blocks used so far in the current sample; only its low 24 bits reach the counter
	 * block.
	 */
	private int blockCounter = 0;
	private byte[] ivBytes = null;
	
	// 1 = AES-CTR, 2 = AES-CBC
	private int algorithmId = 1;
	/**
	 * Step of each keystream block in CTR mode, and the alignment unit that encryptVideo uses.
	 */
	private int blockSize = 16;
	/**
	 * Counter block for CTR mode: bytes 0-7 hold the sample IV, bytes 13-15 the block counter, and
	 * bytes 8-12 stay zero because nothing writes them.
	 */
	private byte[] iv16 = new byte[CTR_IVSIZELARGE];
	private byte[] counterOut = new byte[CTR_IVSIZELARGE];
	
	private void initProvider()
	{
		if (initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).info("PlayReadyEncryptor.init: addBouncyCastleSecurityProvider: " + e.toString());
			}
			
			initProvider = false;
		}
	}
	
	public void init(PlayReadyKeyInfo keyInfo)
	{	
		this.keyInfo = keyInfo;
		this.algorithmId = keyInfo.getAlgorithmId();
		
		initProvider();
		
		// init initialization vector
		
		SecureRandom rand = new SecureRandom();
		byte[] ivbuff = new byte[CTR_IVSIZESMALL];
		rand.nextBytes(ivbuff);
		// The random bytes seed only the first sample's IV; later samples count up from it.
		this.iv = BufferUtils.byteArrayToLong(ivbuff);
		
		// init key
		
		byte[] contentKey = keyInfo.getContentKey();
		this.key = new SecretKeySpec(contentKey, "AES");

		try
		{
			switch (this.algorithmId)
			{
				case 1:
				{
					// Counter mode is built by hand: ECB turns each counter block into keystream,
					// so the cipher needs no IV and is initialised once here.
					this.cipher = Cipher.getInstance("AES/ECB/NoPadding", "BC");
					this.cipher.init(Cipher.ENCRYPT_MODE, this.key);
				}
				break;
				case 2:
				{
					// CBC is initialised in encryptChunkCBC for each chunk, so every chunk
					// restarts the chain from the sample IV.
					this.cipher = Cipher.getInstance("AES/CBC/NoPadding", "BC");
				}
				break;
				default:
				{
					// An unsupported id leaves cipher null.
					WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error("PlayReadyEncryptor.initKey: AlgorithmId is not supported: "+this.algorithmId);
				}
				break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error("PlayReadyEncryptor.initKey: " + e.toString());
		}
	}
	
	/**
	 * CTR yields the 8-byte IV sent with the sample; CBC yields 16 bytes with the same 64-bit
	 * value written twice; any other id returns null.
	 */
	private byte[] initIV(long iv)
	{
		byte[] ivBytes = null;
		
		switch (this.algorithmId)
		{
			case 1:
			{
				ivBytes = new byte[CTR_IVSIZESMALL];
				BufferUtils.longToByteArray(iv, ivBytes, 0, CTR_IVSIZESMALL);
			}
			break;
			case 2:
			{
				ivBytes = new byte[CTR_IVSIZELARGE];
				BufferUtils.longToByteArray(iv, ivBytes, 0, CTR_IVSIZESMALL);
				BufferUtils.longToByteArray(iv, ivBytes, CTR_IVSIZESMALL, CTR_IVSIZESMALL);
			}
			break;
		}
	
		
		return ivBytes;
	}
	
	public byte[] startEncrypt()
	{
		this.ivBytes = initIV(iv);
		
		// Only the upper half of the counter block changes per sample; encryptChunkCTR fills in
		// the counter bytes.
		System.arraycopy(ivBytes, 0, iv16, 0, CTR_IVSIZESMALL);
	
		this.iv++;
		this.blockCounter = 0;
		
		return this.ivBytes;
	}
	
	public void stopEncrypt()
	{
	}
	
	private byte[] encryptChunkCBC(byte b[], int offset, int size)
	{
		// The input is copied first, so bytes beyond the encrypted length come back unchanged; on
		// failure null is returned instead.
		byte[] ret = new byte[size];
		System.arraycopy(b, offset, ret, 0, ret.length);

		try
		{
			this.cipher.init(Cipher.ENCRYPT_MODE, this.key, new IvParameterSpec(this.ivBytes));
			// Only whole 16-byte blocks are encrypted: size 37 encrypts 32 bytes and leaves the
			// last 5 in the clear.
			int lenEncData = size - (size % 16);
			this.cipher.doFinal(b, offset, lenEncData, ret, 0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error("PlayReadyEncryptor.encryptChunkCBC: " + e.toString());
			ret = null;
		}

		return ret;
	}
	
	public void startSegment()
	{
	}
	
	private byte[] encryptChunkCTR(byte[] b, int offset, int size)
	{
		byte[] ret = new byte[size];
		System.arraycopy(b, offset, ret, 0, size);

		try
		{
			iv16[13] = (byte)((this.blockCounter >> 16) & 0xFF);
			iv16[14] = (byte)((this.blockCounter >> 8) & 0xFF);
			iv16[15] = (byte)(this.blockCounter & 0xFF);
			
			int p = 0;
			int inPos = offset;
			
			do
			{
				// A short final piece uses only the first len bytes of a keystream block but still
				// advances the counter: size 20 uses blocks 0 and 1, and the next chunk of the
				// sample starts at block 2.
				int len = this.blockSize;
				if (p + len > size)
					len = size - p;

				// With 16 bytes in and no padding, update writes exactly one encrypted block into
				// counterOut.
				this.cipher.update(iv16, 0, CTR_IVSIZELARGE, counterOut, 0);

				for (int n = 0; n < len; n++)
					ret[p + n] = (byte)(counterOut[n] ^ b[inPos + n]);

				this.blockCounter++;

				iv16[13] = (byte)((this.blockCounter >> 16) & 0xFF);
				iv16[14] = (byte)((this.blockCounter >> 8) & 0xFF);
				iv16[15] = (byte)(this.blockCounter & 0xFF);

				p += len;
				inPos += len;
			}
			while (p < size);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error("PlayReadyEncryptor.encryptChunkCTR: " + e.toString());
			e.printStackTrace();
			ret = null;
		}

		return ret;
	}
	
	/**
	 * Builds the counter block from the 8 IV bytes, with blockCounter written into bytes 8-15, and
	 * encrypts the whole range in one doFinal with that block as IV; a failure is only logged, and
	 * the zero-filled buffer is returned.
	 */
	private byte[] encryptChunkCTR2(byte[] b, int offset, int size)
	{
		byte[] ret = new byte[size];
		
		try
		{
	        byte[] counter = new byte[CTR_IVSIZELARGE];
	        System.arraycopy(ivBytes, 0, counter, 0, CTR_IVSIZESMALL);
	        BufferUtils.longToByteArray(this.blockCounter, counter, CTR_IVSIZESMALL, CTR_IVSIZESMALL, false);	
			cipher.init(Cipher.ENCRYPT_MODE,this.key,new IvParameterSpec(counter));
	        cipher.doFinal(b, offset, size, ret, 0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error("PlayReadyEncryptor.encryptChunkCTR: " + e.toString());
		}
		
		return ret;
	}

	/**
	 * Returns null for any algorithm id other than 1 or 2, and when the cipher fails.
	 */
	public byte[] encryptChunk(byte[] b, int offset, int size)
	{
		switch (algorithmId)
		{
			case 1:
			{
				return encryptChunkCTR(b, offset, size);
			}
			case 2:
			{
				return encryptChunkCBC(b, offset, size);
			}
		}
		
		return null;
	}
	
	public PlayReadyKeyInfo getKeyInfo()
    {
    	return keyInfo;
    }

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}

	/**
	 * Always true, so encryptVideo moves each NAL unit's partial trailing block into its clear
	 * part.
	 */
	public boolean isBlockAligned()
	{
		return true;
	}
	
	public int getBlockSize()
	{
		return blockSize;
	}

	public void setBlockSize(int blockSize)
	{
		this.blockSize = blockSize;
	}

}
