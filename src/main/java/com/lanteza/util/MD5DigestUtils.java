/*
 * Builds digest-authentication response hashes from a method, destination, credentials, realm,
 * nonce and the optional qop, nc and cnonce values, each by joining its parts with colons and
 * hashing them. Every auth method ends in generateHash, which turns the digest to hex through
 * BufferUtils. All hash methods share one lazily created MessageDigest guarded by md5Lock, and on
 * any exception they log a warning and return null.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;

public class MD5DigestUtils 
{
    /**
     * The digest is created on first use and then reused, so every access must hold md5Lock;
     * digest() resets it for the next caller.
     */
    protected static MessageDigest md5Digest = null;
    protected static Object md5Lock = new Object();

	public static String generateAuth(String method, String destination, String user, String password, String realm, String nonce)
    {
        return generateAuth(method, destination, user, password, realm, nonce, null, null, null);
    }

    /**
     * Trace with qop null: a1 "u:r:p" and a2 "GET:/x" are hashed to ha1 and ha2, and the result is
     * H(ha1:nonce:ha2). With qop set it is H(ha1:nonce:nc:cnonce:qop:ha2).
     */
    public static String generateAuth(String method, String destination, String user, String password, String realm, String nonce, String qop, String nc, String cnonce)
    {
        String a1 = user + ":" + realm + ":" + password;
        String a2 = method + ":" + destination;
        
        // The qop test ignores case; only these two values add the extra fixed field to a2.
        if((qop != null) && (qop.equalsIgnoreCase("auth-int") || qop.equalsIgnoreCase("auth-conf")))
        {
        	a2 = method + ":" + destination + ":" + "00000000000000000000000000000000";
        }
        
        String ha1 = generateHash(a1);
        String ha2 = generateHash(a2);
        String base = ha1 + ":" + nonce + ":";
        // nc and cnonce are joined as given, so a null one becomes the text "null".
        if (qop != null)
            base += nc + ":" + cnonce + ":" + qop + ":";
        
        return generateHash(base + ha2);
    }

    /**
     * For any inputs this returns the same string as the nine-argument generateAuth; the qop check
     * is just split into nested branches.
     */
    public static String generateAuthHTTP(String method, String destination, String user, String password, String realm, String nonce, String qop, String nc, String cnonce)
    {
    	String a1 = user + ":" + realm + ":" + password;
        String a2;
        if(qop != null)
        {
        	if(qop.equalsIgnoreCase("auth-int") || qop.equalsIgnoreCase("auth-conf"))
        		a2 = method + ":" + destination + ":" + "00000000000000000000000000000000";
        	else
        		a2 = method + ":" + destination;
        }
        else
        {
        	a2 = method + ":" + destination;
        }
        
        String ha1 = generateHash(a1);
        String ha2 = generateHash(a2);

        String base = ha1 + ":" + nonce + ":";
        if (qop != null)
            base += nc + ":" + cnonce + ":" + qop + ":";
        
        return generateHash(base + ha2);
    }

    /**
     * The hashed text is "user:realm:", then "nc:cnonce:qop:" when qop is set, then the hex hash
     * of method:destination.
     */
    public static String generateAuth(String method, String destination, String user, String password, String realm, String qop, String nc, String cnonce)
    {
        String a2 = method + ":" + destination;
        String ha2 = generateHash(a2);
        String base = user + ":" + realm + ":";

        if (qop != null)
            base += nc + ":" + cnonce + ":" + qop + ":";
        
        return generateHash(base + ha2);
    }

    /**
     * This works like the method above, but the caller passes ha2 already in hex.
     */
    public static String generateAuth(String ha2,String user, String password, String realm, String qop, String nc, String cnonce)
    {
        String base = user + ":" + realm + ":";

        if (qop != null)
            base += nc + ":" + cnonce + ":" + qop + ":";
        
        return generateHash(base + ha2);
    }

    /**
     * Returns the raw digest bytes, or null if the digest cannot be obtained or fails.
     */
    public static byte[] generateHashBytes(byte[] data)
    {
        byte ref[] = null;
        try
        {
        	synchronized(md5Lock)
        	{
	            if(md5Digest == null)
	            	md5Digest = MessageDigest.getInstance("MD5");
	            
	            ref = md5Digest.digest(data);
        	}
        }
        catch(Exception ex)
        {
	        WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn("MD5DigestUtils.generateHash: " + ex.toString());
        }
        return ref;
    }

    public static byte[] generateHashBytes(String data)
    {
        byte ref[] = null;
        try
        {
        	synchronized(md5Lock)
        	{
	            if(md5Digest == null)
	            	md5Digest = MessageDigest.getInstance("MD5");
	            
            	// getBytes() uses the platform default charset, so non-ASCII text can hash
            	// differently on JVMs with other defaults.
            	ref = md5Digest.digest(data.getBytes());
        	}
        }
        catch(Exception ex)
        {
	        WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn("MD5DigestUtils.generateHash: " + ex.toString());
        }
        return ref;
    }

    public static String generateHash(String data)
    {
        byte ref[] = null;
        String dig = null;
        try
        {
        	synchronized(md5Lock)
        	{
	            if(md5Digest == null)
	            	md5Digest = MessageDigest.getInstance("MD5");
	            
            	// A null data throws a NullPointerException here, which the catch logs before the
            	// method returns null.
            	ref = md5Digest.digest(data.getBytes());
        	}
        }
        catch(Exception ex)
        {
	        WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn("MD5DigestUtils.generateHash: " + ex.toString());
        }

        // When hashing failed, dig stays null and callers receive null.
        if(ref != null)
        	dig = BufferUtils.encodeHexString(ref);
        
        return dig;
    }
}
