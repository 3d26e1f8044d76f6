/*
 * Collects one HTTP-style response (protocol string, status code, header map and body stream)
 * together with flags that tell the writer whether to send the header or body, add a CRLF, force a
 * content length, or close or idle the connection. Headers are created lazily with a default set
 * on first access. The body stream is taken lazily from the named virtual host or allocated
 * locally. getHeaderSize predicts the serialized header length without building it, and registered
 * listeners are called around the write, each notification iterating a snapshot of the list.
 */
package com.lanteza.wms.server;

import com.lanteza.util.DebugUtils;
import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayDynamicStreaming;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

public class RtmpResponseMessage implements IHTTPResponse
{
	public static final String HTTPLEVEL_HTTP10 = "HTTP/1.0";
	public static final String HTTPLEVEL_HTTP11 = "HTTP/1.1";
			
	public static final int HTTP_STATUS_SUCCESS = 200;
	public static final int HTTP_STATUS_NOT_FOUND = 404;
	public static final int HTTP_STATUS_REDIRECT = 302;
	
	private Map<String, String> headers = null;
	private IFasterByteArrayOutputStream body = null;
	private int responseCode = HTTP_STATUS_SUCCESS;
	/**
	 * Set only by setResponseCode; it lets isResponseValid accept a response that has a status but
	 * no body.
	 */
	private boolean responseTouched = false;
	private int clientId = -1;
	private IClient client = null;
	private boolean didClose = false;
	private boolean immediateIdle = false;
	private String vhostName = "";
	private List<IResponseListener> responseListeners = new ArrayList<IResponseListener>();
	private boolean sendBody = true;
	private String protocolStr = HTTPLEVEL_HTTP11;
	private boolean addCRLF = false;
	private long forcedContentLength = -1;
	private boolean sendHeader = true;
	
	/**
	 * Counts the status line plus CRLF, each header as name, two separator bytes, value and CRLF,
	 * then the blank line, plus a Content-Length line that is not kept in the map. With HTTP/1.1,
	 * code 200, a two-character status text, no headers and a 1500-byte body, the status line is
	 * 8+1+3+1+2+2 = 17, Content-Length is 16+4+2 = 22, and the blank line is 2, for 41 in total.
	 */
	public int getHeaderSize()
	{
		int headerSize = 0;
		
		// eg HTTP/1.1 200 OK
		headerSize += (protocolStr.length() + 1 + String.valueOf(this.responseCode).length() + 1 + HTTPUtils.statusCodeToStr(this.responseCode).length() + 2);
		// headers
		if (this.headers != null)
		{
			Iterator<String> k = this.headers.keySet().iterator();
			while (k.hasNext())
			{
				String name = k.next();
				if (name == null)
					continue;
				headerSize += name.length() + 2;
				String value = this.headers.get(name);
				// A null value still counts the name and its two separator bytes, but not a value
				// or CRLF.
				if (value == null)
					continue;
				headerSize += value.length() + 2;
			}
		}
		
		// content length
		if (this.sendBody)
		{
			// Content-Length is counted only when the body will be sent and a body stream exists,
			// even if that stream is empty.
			if (body != null)
				headerSize += ("Content-Length: ".length() + String.valueOf(body.size()).length() + 2);
		}

		// empty line between header and body
		headerSize += 2;
		
		return headerSize;
	}
	
	
	public RtmpResponseMessage(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public void addResponseListener(IResponseListener responseListener)
	{
		synchronized (responseListeners)
		{
			responseListeners.add(responseListener);
		}
	}
	
	public void removeResponseListener(IResponseListener responseListener)
	{
		synchronized (responseListeners)
		{
			responseListeners.remove(responseListener);
		}
	}
	
	public void notifyResponseStart()
	{
		// Listeners are copied under the lock and called outside it, so a callback may add or
		// remove listeners without a ConcurrentModificationException and without holding the lock.
		ArrayList<IResponseListener> responseListenersCopy;
		synchronized (responseListeners)
		{
			responseListenersCopy = new ArrayList<IResponseListener>(responseListeners);
		}
			
		Iterator<IResponseListener> it = responseListenersCopy.iterator();
		while(it.hasNext())
		{
			IResponseListener responseListener = it.next();
			responseListener.onResponseWriteStart(this);
		}
	}

	public void notifyResponseStop()
	{
		ArrayList<IResponseListener> responseListenersCopy;
		synchronized (responseListeners)
		{
			responseListenersCopy = new ArrayList<IResponseListener>(responseListeners);
		}
			
		Iterator<IResponseListener> it = responseListenersCopy.iterator();
		while(it.hasNext())
		{
			IResponseListener responseListener = it.next();
			responseListener.onResponseWriteStop(this);
		}
	}
	
	/**
	 * Whichever of the three init methods runs first picks the default header set; once headers
	 * exists, the other two do nothing, and setHeader or setContentType then only add or replace
	 * entries.
	 */
	private void initHeaders()
	{
		if (headers == null)
		{
			headers = new HashMap<String, String>();
			headers.put("Cache-Control", "no-cache");
			headers.put("Connection", "Keep-Alive");
			headers.put("Server", "FlashCom/3.5.7");
			headers.put("Content-Type", "application/x-fcs");
		}
	}
	
	public void initHeadersHTTP()
	{
		if (headers == null)
		{
			headers = new HashMap<String, String>();
			headers.put("Cache-Control", "no-cache");
			headers.put("Connection", "Keep-Alive");
			headers.put("Server", "FlashCom/3.5.7");
			headers.put("Content-Type", "text/html");
		}
	}
	
	/**
	 * Only the Server header is set here, so no Content-Type or Connection header is sent unless
	 * one is added later.
	 */
	public void initHeadersMinimal()
	{
		if (headers == null)
		{
			headers = new HashMap<String, String>();
			headers.put("Server", "FlashCom/3.5.7");
		}
	}

	/**
	 * Takes the body stream from the named virtual host when one is found, otherwise creates a
	 * local stream with 10240 bytes of initial capacity; the same stream is reused until clearBody
	 * drops it.
	 */
	private IFasterByteArrayOutputStream initBody()
	{
		if (body == null)
		{
			VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
			if (vhost == null)
				body = new FasterByteArrayOutputStream(1024*10);
			else
				body = vhost.getOutputStream();
		}
		
		return body;
	}
	
	public void setHeader(String key, String value)
	{
		initHeaders();
		this.headers.put(key, value);
	}
	
	public Map<String, String> getHeaders()
	{
		initHeaders();
		return headers;
	}
	
	public void setContentType(String contentType)
	{
		initHeaders();
		headers.put("Content-Type", contentType);
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
		this.responseTouched = true;
	}
	
	public int getResponseCode()
	{
		return this.responseCode;
	}
	
	// NOTE: this method pollutes the stack trace if there is an error
	public void appendBody(byte[] buf)
	{
		try
		{
			// Any exception, including one from a null buf, is printed and swallowed here, so the
			// caller gets no signal that the body may be incomplete.
			initBody();
			body.write(buf, 0, buf.length);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}	
	}	
	
	/**
	 * Returns the same lazily created stream that appendBody writes to, so bytes written through
	 * it count toward getBodyLength and getHeaderSize.
	 */
	public OutputStream getOutputStream()
	{
		return initBody();
	}
	
	// NOTE: this method pollutes the stack trace if there is an error
	public void appendBody(String bufStr)
	{
		try
		{
			initBody();
			// getBytes() with no argument encodes using the platform default charset, so non-ASCII
			// text can yield different bytes on different hosts.
			byte[] buf = bufStr.getBytes();
			body.write(buf,0,buf.length);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}	
		
	}
	
	/**
	 * With no body stream this returns null, while getBodyList returns an empty list.
	 */
	public ByteBuffer getBody()
	{
		return body==null?null:body.toByteBuffer();
	}

	public List<ByteBuffer> getBodyList()
	{
		return body==null?new ArrayList<ByteBuffer>():body.getBuffers();
	}
	
	public List<ByteBuffer> getBeforeBlocks()
	{
		// Only a body that implements the dynamic-streaming interface has before and after blocks;
		// any other body, or no body, yields null.
		if (body != null && body instanceof IFasterByteArrayDynamicStreaming)
		{
			return ((IFasterByteArrayDynamicStreaming)body).getBeforeBlocks();
		}
		
		return null;
	}
	
	public List<ByteBuffer> getAfterBlocks()
	{
		if (body != null && body instanceof IFasterByteArrayDynamicStreaming)
		{
			return ((IFasterByteArrayDynamicStreaming)body).getAfterBlocks();
		}
		
		return null;
	}
	
	/**
	 * The stream is reset and then dropped, so the next append or getOutputStream obtains a fresh
	 * stream through initBody.
	 */
	public void clearBody()
	{
		if (body != null)
			body.reset();
		
		body = null;
	}
	
	public int getBodyLength()
	{
		return body==null?0:body.size();
	}
	
	public int getClientId()
	{
		return clientId;
	}
	
	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public int getContentLength()
	{
		return body==null?0:body.size();
	}
	
	/**
	 * A response is valid once anything has created the body or setResponseCode has been called,
	 * even with the default value 200.
	 */
	public boolean isResponseValid()
	{
		return body != null || responseTouched;
	}

	public IClient getClient()
	{
		return client;
	}

	public void setClient(IClient client)
	{
		this.client = client;
	}

	public boolean isDidClose()
	{
		return didClose;
	}

	public void setDidClose(boolean didClose)
	{
		this.didClose = didClose;
	}
	
	public void checkContentLength()
	{
		if (this.getContentLength() != this.getBodyLength())
		{
			// Logs an error when the two length getters disagree, then logs the formatted body
			// bytes if a body exists.
			WMSLoggerFactory.getLogger(RtmpResponseMessage.class).error("Bad Content Length: "+this.getContentLength()+":"+this.getBodyLength());
			if (this.body != null)
				WMSLoggerFactory.getLogger(RtmpResponseMessage.class).info("msg\n"+DebugUtils.formatBytes(this.body.toByteArray()));
		}
	}

	public boolean isImmediateIdle()
	{
		return immediateIdle;
	}

	public void setImmediateIdle(boolean immediateIdle)
	{
		this.immediateIdle = immediateIdle;
	}

	public boolean isSendBody()
	{
		return sendBody;
	}

	public void setSendBody(boolean sendBody)
	{
		this.sendBody = sendBody;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}
	
	public boolean isHTTP10()
	{
		// A null protocol string counts as not HTTP/1.0.
		return this.protocolStr==null?false:this.protocolStr.equals("HTTP/1.0");
	}

	public boolean isAddCRLF()
	{
		return addCRLF;
	}

	public void setAddCRLF(boolean addCRLF)
	{
		this.addCRLF = addCRLF;
	}

	public long getForcedContentLength()
	{
		return forcedContentLength;
	}

	public void setForcedContentLength(long forcedContentLength)
	{
		this.forcedContentLength = forcedContentLength;
	}

	public boolean isSendHeader()
	{
		return sendHeader;
	}

	public void setSendHeader(boolean sendHeader)
	{
		this.sendHeader = sendHeader;
	}
}
