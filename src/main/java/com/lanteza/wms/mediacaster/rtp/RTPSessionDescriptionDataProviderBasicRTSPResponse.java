/*
 * Parses an RTSP response held in a byte range into its status line, a multi-valued header map and
 * an optional body, then answers queries on them. parseMessage first calls parseHeader, which
 * finds the blank line ending the header, decodes it as UTF-8 and records the status line and each
 * header. It then copies Content-Length bytes after the header as the body. The static
 * getResponseLength scans the same header on its own to report the total message length, so a
 * caller can check that a full response is buffered before parsing. Only headerLength and
 * contentLength are reset per parse, so a second parseMessage call adds to headerMap.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RTPSessionDescriptionDataProviderBasicRTSPResponse
{
	/**
	 * Keys are lowercased header names, and each maps to every value in arrival order; the status
	 * line's parts are also stored under "uri", "protocol", "status" and "response".
	 */
	private Map<String, List<String>> headerMap = new HashMap<String, List<String>>();
	/**
	 * Byte count of the header including its closing CRLF CRLF; 0 when no terminator was found.
	 */
	private int headerLength = 0;
	private int contentLength = 0;
	private String userAgent = "";
	private String contentType = "";
	private String reqURI = "";
	private byte[] body = null;
	/**
	 * Protocol, status and response keep these defaults unless a status line with at least three
	 * space-separated parts is parsed.
	 */
	String protocol = "RTSP/1.0";
	String status = "200";
	String response = "OK";
	String loggingContext = "unset";

	public void parseMessage(byte[] requestBuffer, int offset, int size)
	{
		try
		{
			parseHeader(requestBuffer, offset, size);
			// Exceptions here are caught and logged, so parseMessage never throws; on failure body
			// stays null.
			if (contentLength > 0)
			{
				// Keeps the copy inside the given range: with size 100, headerLength 80 and
				// Content-Length 30, this throws and body stays null.
				if (contentLength > size - headerLength)
					throw new IndexOutOfBoundsException("Content-Length " + contentLength + " exceeds available data " + (size - headerLength));
				body = new byte[contentLength];
				System.arraycopy(requestBuffer, offset + headerLength, body, 0, body.length);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error("RTPSessionDescriptionDataProviderBasicRTSPResponse.parseMessage[" + loggingContext + "]: " + e.toString());
		}    	
	}
	

    public boolean containsHeader(String headerName)
	{
		return headerMap.containsKey(headerName.toLowerCase());
	}
	
	/**
	 * Returns -1 when CSeq is absent or not an integer.
	 */
	public int getCSeq()
	{
		int cseq = -1;
		try
		{
			String cseqStr = getHeader("cseq");
			if (cseqStr != null)
				cseq = Integer.parseInt(cseqStr.trim());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error("RTPSessionDescriptionDataProviderBasicRTSPResponse.getCSeq[" + loggingContext + "]: " + e.toString());
		}
		return cseq;
	}
	
	public byte[] getBody()
	{
		return body;
	}
	
	public String getBodyAsString()
	{
		String ret = null;
		try
		{
			if (body != null)
				ret = new String(body, "UTF-8");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error("RTPSessionDescriptionDataProviderBasicRTSPResponse.getBodyAsString[" + loggingContext + "]: " + e.toString());
		}       	
		return ret;
	}
	
	/**
	 * Appends rather than replaces, so a repeated header keeps all its values.
	 */
	private void safeHeaderPut(String key, String value)
	{
		List<String> headerList = headerMap.get(key);
		if (headerList == null)
		{
			headerList = new ArrayList<String>();
			headerMap.put(key, headerList);
		}
		headerList.add(value);
	}
	
	private String safeHeaderGet(String key)
	{
		List<String> headerList = headerMap.get(key);
		if (headerList != null)
			return headerList.get(0);
		return null;
	}

	private String safeHeaderGet(String key, int position)
	{
		List<String> headerList = headerMap.get(key);
		if (headerList != null)
		{
			if (position < headerList.size())
				return headerList.get(position);
		}
		return null;
	}

	private int safeHeaderGetSize(String key)
	{
		List<String> headerList = headerMap.get(key);
		if (headerList != null)
			return headerList.size();
		
		return 0;
	}
	
	public String getSessionId()
	{
		String sessionId = null;
		String sessionStr = safeHeaderGet("session");
		if (sessionStr != null)
		{
			// A Session value such as "abc123;timeout=60" yields the id "abc123".
			String[] sessionParts = sessionStr.split("[;]");		
			if (sessionParts.length > 0)
				sessionId = sessionParts[0].trim();
		}		
		
		return sessionId; 
	}

	/**
	 * Returns milliseconds taken from the first Session part starting with "timeout":
	 * "abc;timeout=60" gives 60000. It returns 0 when there is no such part or its value is not
	 * numeric, and later parts are not tried.
	 */
	public int getSessionTimeout()
	{
		int timeout = 0;
		String sessionStr = safeHeaderGet("session");
		if (sessionStr != null)
		{
			String[] sessionParts = sessionStr.split("[;]");		
			if (sessionParts.length > 0)
			{
				for(int i=0;i<sessionParts.length;i++)
				{
					String timeoutStr = sessionParts[i].trim();
					if (timeoutStr.toLowerCase().startsWith("timeout"))
					{
						int equalPos = timeoutStr.indexOf("=");
						if (equalPos >= 0)
						{
							timeoutStr = timeoutStr.substring(equalPos+1).trim();
							try
							{
								// header value is in seconds, result in milliseconds
								timeout = Integer.parseInt(timeoutStr) * 1000;
							}
							catch (Exception e)
							{}
						}
						break;
					}
						
				}
			}
				
		}		
		
		return timeout; 
	}

	public int getHeaderCount(String key)
	{
		// Unlike getHeader, the key is not lowercased here or in getHeaderList, so only lowercase
		// names match.
		return safeHeaderGetSize(key);		
	}

	public String getHeader(String key)
	{
		return safeHeaderGet(key.toLowerCase());
	}
	
	public String getHeader(String key, int position)
	{
		return safeHeaderGet(key.toLowerCase(), position);
	}

	public List<String> getHeaderList(String key)
	{
		return headerMap.get(key);
	}
	
	public int getHeaderLength()
	{
		return headerLength;
	}
	
	public int getContentLength()
	{
		return contentLength;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public String getContentType()
	{
		return contentType;
	}
	
	public String getReqURI()
	{
		return reqURI;
	}

	public int getStatus()
	{
		int ret = 0;
		try
		{
			// Returns 0 when the stored status is not numeric.
			ret = Integer.parseInt(status);
		}
		catch(Exception e)
		{}
		return ret;		
	}
	
	@Override
	public String toString()
	{
		StringBuffer responseMsg = new StringBuffer();
		// Lines end in "\n", and headers come out in HashMap order rather than arrival order,
		// including the status-line entries stored as headers.
		responseMsg.append(protocol + " " + status + " " + response + "\n");
		
		Set<String> keys = headerMap.keySet();
		for(String key:keys)
		{
			List<String> values = headerMap.get(key);
			for(String value:values)
				responseMsg.append(key + ": " + value + "\n");
		}
		
		return responseMsg.toString();
	}
	
	private void parseHeader(byte[] b, int offset, int size)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class);
		// A null logger marks debug output as off, so the debug calls below are skipped.
		if (!logger.isDebugEnabled())
			logger = null;
		
		headerLength = 0;
		contentLength = 0;
		
		// header ends at the first blank line (CRLF CRLF)
		for(int i=0;i<size - 3;i++)
		{
			if (b[offset+i] == '\r' && b[offset+i+1] == '\n' && b[offset+i+2] == '\r' && b[offset+i+3] == '\n')
			{
				headerLength = i + 4;
				break;
			}
		}
		
		// With no terminator nothing is parsed and contentLength stays 0, so parseMessage leaves
		// body null.
		if (headerLength <= 0)
			return;
		
		// skip leading zero bytes
		int trimStart = 0;
		// This loop stops at or before the terminator's CR, since that byte is nonzero; the header
		// copy is shortened by the skipped count.
		while(b[offset+trimStart] == 0)
			trimStart++;
		
		
		byte[] headerBytes = new byte[headerLength-trimStart];
		System.arraycopy(b, offset+trimStart, headerBytes, 0, headerBytes.length);
		
		String[] lines = null;
		try
		{
			String headerStr = new String(headerBytes, "UTF-8");
			// Turning CRLF and then lone CR into LF lets either ending split lines; blank lines
			// become empty strings and are skipped below.
			headerStr = headerStr.replace("\r\n", "\n");
			headerStr = headerStr.replace("\r", "\n");
			lines = headerStr.split("\n");
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error("RTPSessionDescriptionDataProviderBasicRTSPResponse.parseHeader[" + loggingContext + "]: convert: " + e.toString() + "\n" + DebugUtils.formatBytes(headerBytes));			
		}
		
		if (lines != null)
		{
			// The first non-empty line is taken as the status line whatever it contains.
			boolean isStatusLine = true;
			for (int i = 0; i < lines.length; i++)
			{
				String line = lines[i];
				if (line.length() != 0)
				{
					if (isStatusLine)
					{
						isStatusLine = false;
						try
						{
							
							// A limit of 3 keeps spaces in the reason phrase: "RTSP/1.0 404 Not
							// Found" gives "RTSP/1.0", "404", "Not Found".
							String[] statusLineParts = lines[i].split(" ", 3);	//"RTSP/1.0 200 OK"
							if (statusLineParts.length >= 3)
							{									
								String protocol = statusLineParts[0];
								String status = statusLineParts[1];
								String message = statusLineParts[2];
								safeHeaderPut("uri", lines[i]);
								safeHeaderPut("protocol", protocol);
								safeHeaderPut("status", status);
								safeHeaderPut("response", message);
								
								this.protocol = protocol;
								this.status = status;
								this.response = message;
								if (logger != null){
		                	        logger.debug("  uri: " + lines[i]);
		                	        logger.debug("  protocol: " + protocol);
		                	        logger.debug("  status: " + status);
		                	        logger.debug("  response: " + message);
								}
								// reqURI receives the second field, which in a response is the
								// status code.
								reqURI = statusLineParts[1];
							}
							else
							{
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error("RTSPRequestMessage.parseHeader["+loggingContext+"]: missing parameters: " + lines[i]);
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error("RTSPRequestMessage.parseHeader["+loggingContext+"]: context (" + lines[i] + "): " + e.toString());
						}
					}
					else
					{
						try
						{
							String[] tokens = lines[i].split(": ");
							if (tokens.length != 2)
							{
								tokens = lines[i].split(":");
							}
	
							if (tokens.length == 2)
							{
								safeHeaderPut(tokens[0].toLowerCase(), tokens[1]);
								
	        	                if (logger != null)
	        	                	logger.debug("  " + tokens[0].toLowerCase() + ": " + tokens[1]);
	        	                
								if (tokens[0].equalsIgnoreCase("Content-Length"))
								{
									// Negative lengths become 0. A non-numeric value throws and is
									// logged for this line only; the header is already stored and
									// contentLength keeps its earlier value.
									contentLength = Math.max(0, Integer.parseInt(tokens[1]));
								}
								else if (tokens[0].equalsIgnoreCase("User-Agent"))
								{
									userAgent = tokens[1];
								}
								else if (tokens[0].equalsIgnoreCase("Content-Type"))
								{
									contentType = tokens[1];
								}
	        	                
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error("RTSPRequestMessage.parseHeader["+loggingContext+"]: token (" + lines[i] + "): " + e.toString());
						}
						
	                }    
				}
			}
		}
	}
	
	/**
	 * Returns header plus body length, or 0 while no CRLF CRLF is present: a 120-byte header with
	 * Content-Length 500 gives 620. It does not check that the body bytes are present.
	 */
	public static int getResponseLength(byte[] b, int offset, int size)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class);
		if (!logger.isDebugEnabled())
			logger = null;
		
		int headerLength = 0;
		int contentLength = 0;
		
		// header ends at the first blank line (CRLF CRLF)
		for(int i=0;i<size - 3;i++)
		{
			if (b[offset+i] == '\r' && b[offset+i+1] == '\n' && b[offset+i+2] == '\r' && b[offset+i+3] == '\n')
			{
				headerLength = i + 4;
				break;
			}
		}
		
		if (headerLength <= 0)
			return 0;
		
		// skip leading zero bytes
		int trimStart = 0;
		while(b[offset+trimStart] == 0)
			trimStart++;
		
		
		byte[] headerBytes = new byte[headerLength-trimStart];
		System.arraycopy(b, offset+trimStart, headerBytes, 0, headerBytes.length);
		
		String[] lines = null;
		try
		{
			// Only CRLF splits lines here, unlike parseHeader, which also accepts bare CR or LF.
			lines = new String(headerBytes, "UTF-8").split("\r\n");
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error("RTPSessionDescriptionDataProviderBasicRTSPResponse.parseHeader: convert: " + e.toString() + "\n" + DebugUtils.formatBytes(headerBytes));			
		}
		
		if (lines != null)
		{
			// Index 0 is skipped as the status line; leading zero bytes were already trimmed, so
			// the first line is that line.
			for (int i = 1; i < lines.length; i++)
			{
				String line = lines[i];
				if (line.length() != 0)
				{
					try
					{
						String[] tokens = lines[i].split(": ");
						if (tokens.length != 2)
						{
							tokens = lines[i].split(":");
						}

						if (tokens.length == 2)
						{
    	                    
        	                if (logger != null)
        	                	logger.debug("  " + tokens[0].toLowerCase() + ": " + tokens[1]);
        	                
							if (tokens[0].equalsIgnoreCase("Content-Length"))
							{
								// The clamp keeps the returned sum from overflowing: with
								// headerLength 100 and Content-Length 2147483647 it gives
								// 2147483547, so the total is Integer.MAX_VALUE. If the header
								// repeats, the last Content-Length wins.
								contentLength = Math.max(0, Math.min(Integer.parseInt(tokens[1]), Integer.MAX_VALUE - headerLength));
							}
        	                
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error("RTPSessionDescriptionDataProviderBasicRTSPResponse.parseHeader: token (" + lines[i] + "): " + e.toString());
					}
                }    
			}
		}

		return headerLength + contentLength;
	}

	public String getProtocol() {
		return protocol;
	}

	public String getResponse() {
		return response;
	}

	public String getLoggingContext() {
		return loggingContext;
	}

	public void setLoggingContext(String loggingContext) {
		this.loggingContext = loggingContext;
	}
}
