/*
 * Runs the client side of one RTSP conversation that ingests a remote stream. doConnect parses the
 * source URL and opens the connection, and onOpen sends DESCRIBE. Replies arrive through onMessage
 * and are parsed, then matched by CSeq to the requests held in the requests map. The SDP in the
 * DESCRIBE reply is split into tracks, each track gets one SETUP in turn, and after the last SETUP
 * reply buildSDPData publishes a rewritten SDP. sessionStart then sends PLAY, doIdle sends OPTIONS
 * keep-alives, close sends TEARDOWN and frees UDP ports, and a 401 reply re-sends the failed
 * request with Digest or Basic credentials.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.RTCPUtils;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;

public class RTPSessionDescriptionDataProviderBasicRTSPWorker
{
	/** RTSPTRANSPORTMODE_UNKNOWN - Integer value of 0 */
	public static final int RTSPTRANSPORTMODE_UNKNOWN = 0;

	/** RTSPTRANSPORTMODE_TCP - Integer value of 1 */
	public static final int RTSPTRANSPORTMODE_TCP = 1;

	/** RTSPTRANSPORTMODE_UDP - Integer value of 2 */
	public static final int RTSPTRANSPORTMODE_UDP = 2;

	/** MSGBUFFER_SIZE - Integer value of 2048 */
	public static final int MSGBUFFER_SIZE = 2048;

	/** RTSP_COMMANDS - String array that contains RTSP command types (Describe, Setup, Get_Parameter, etc..) */
	public static final String[] RTSP_COMMANDS = { 
		"DESCRIBE",
		"SETUP", 
		"TEARDOWN",
		"PLAY",
		"PAUSE", 
		"OPTIONS", 
		"ANNOUNCE", 
		"RECORD", 
		"REDIRECT", 
		"GET_PARAMETER", 
		"SET_PARAMETER" 
		};

	private IApplicationInstance appInstance = null;
	/**
	 * Rewritten SDP set by buildSDPData once every track has had its SETUP answered; it stays null
	 * until then, and sessionStart sends no PLAY while it is null.
	 */
	private String sdpData = null;
	/**
	 * Raw SDP body of the last successful DESCRIBE reply, stored with its line endings normalised
	 * to \n.
	 */
	private String sdpDataTmp = null;
	/**
	 * Source URL exactly as passed to doConnect.
	 */
	private String rtspURL = null;
	/**
	 * Same URL with any user:password@ part removed when rtspRemoveUserInfo is set; it is the
	 * target for DESCRIBE, OPTIONS and TEARDOWN and the base for track URLs.
	 */
	private String rtspTargetURL = null;
	private RTPSessionDescriptionDataProviderBasicRTSPConnection rtspConnection;
	private IoSession session = null;
	private RTPSessionDescriptionDataProviderBasicRTSPHandler handler;
	/**
	 * Next CSeq to use. Every outgoing request takes the current value, is stored in requests
	 * under it and then increments it, so replies can be matched to their requests.
	 */
	private int cseq = 1;

	/**
	 * Reassembly buffer for non-interleaved mode: bytes [0, msgExtent) have been received, and
	 * [msgPosition, msgExtent) are not yet parsed as complete messages.
	 */
	private byte[] msgBuffer = null;
	private int msgExtent = 0;
	private int msgPosition = 0;
	/**
	 * Outstanding requests keyed by CSeq; processResponse looks replies up here and prunes lower
	 * CSeqs once a reply is matched.
	 */
	private TreeMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest> requests   = new TreeMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest>();

	/**
	 * Control values of the SDP tracks in SDP order; trackPosition walks this list to send SETUPs
	 * one at a time.
	 */
	private List<String> tracks = new ArrayList<String>();
	/**
	 * Track data by control value, plus a pseudo-track under the key "header" that holds the
	 * session-level SDP lines.
	 */
	private Map<String,RTSPTrack> trackMap = new HashMap<String,RTSPTrack>(); 
	
	/**
	 * Index in tracks of the next track that still needs a SETUP.
	 */
	private int trackPosition = 0;
	/**
	 * Session id and timeout are taken from the first reply that carries a Session header and are
	 * never replaced after that.
	 */
	private String sessionId = null;
	private int sessionTimeout = 0;
	/**
	 * Ping interval in milliseconds used when the server gives no session timeout.
	 */
	private int rtspValidationFrequency = 15000;
	private boolean rtspFilterUnknownTracks = false;
	private boolean rtspRemoveUserInfo = true;
	private String rtspBindIpAddress = null;
	private int rtspBlockSize = 0;
	/**
	 * Base ports of the UDP pairs acquired for unicast SETUPs; close hands each one back to the
	 * RTP context.
	 */
	private List<Integer> portPairs = new ArrayList<Integer>();
	private Set<String> rtspCommands = new HashSet<String>();
	private RTPSessionDescriptionDataProviderBasic rtpBasicDataProvider = null;
	/**
	 * A value of -1 keeps doIdle from pinging; buildSDPData sets it to the current time to start
	 * keep-alives.
	 */
	private long lastPingTime = -1L;
	private int pingFrequency = 30000;
	/**
	 * The "user:password" part of the source URL, or null; a 401 can only be answered when it is
	 * set.
	 */
	private String userInfo = null;
	private boolean forceInterleaved = false;
	private boolean rtspUseContentBase = true;
	private boolean rtspURLDecodeAuthentication = true;
	private boolean rtspAuthenticationUseFullURI = false;
	
	/**
	 * Tail of an interleaved read that did not hold a complete record or message; it is placed in
	 * front of the next buffer.
	 */
	private RtmpLeftover leftover = null;
	/**
	 * Counts interleaved SETUPs, so the n-th track (from 0) asks for channels 2n and 2n+1.
	 */
	private int interleaveIndex = 0;
	private RTPSession rtpSession = null;
	/**
	 * Interleaved channel number to the handler that receives its packets; filled by sessionStart.
	 */
	private Map<Integer, TrackHolder> interleavePortMap = new HashMap<Integer, TrackHolder>();
	/**
	 * Packets found while the worker's monitor is held; onMessage hands them to their handlers
	 * after the monitor is released.
	 */
	private List<PendingInterleaveMessage> pendingInterleaveMessages = new ArrayList<PendingInterleaveMessage>();
	private String contentBase = null;
	
	private boolean debugRTSPSession = false;

	/**
	 * Digest nonce count shared by the first 401 retry and every later AuthInfo signature; it goes
	 * up by one each time a count is used.
	 */
	private int digestAuthNonceCount = 1;
	private boolean rtspResendAuthenticationHeader = true;
	/**
	 * Credentials kept after a 401 when rtspResendAuthenticationHeader is set, so that later
	 * requests carry an Authorization header; onOpen clears it.
	 */
	private AuthInfo authenticationHeaderInfo = null;
	

	/**
	 * These three fields keep onMessage to a single processing thread: msgList queues buffers, and
	 * msgRunning says a thread is already draining it.
	 */
	private boolean msgRunning = false;
	private Object msgLock = new Object();
	private List<ByteBuffer> msgList = new ArrayList<ByteBuffer>();

	public RTPSessionDescriptionDataProviderBasicRTSPWorker(RTPSessionDescriptionDataProviderBasic rtpBasicDataProvider, IApplicationInstance appInstance)
	{
		this.rtpBasicDataProvider = rtpBasicDataProvider;
		this.appInstance = appInstance;

		this.rtspConnection = RTPSessionDescriptionDataProviderBasicRTSPConnection.getInstance();
		this.handler = new RTPSessionDescriptionDataProviderBasicRTSPHandler(this);

		// Each media-caster property overrides the field default only when it is present; with no
		// properties the defaults stay.
		WMSProperties p = appInstance.getMediaCasterProperties();
		if (p != null)
		{
			rtspValidationFrequency = p.getPropertyInt("rtspValidationFrequency", rtspValidationFrequency);	
			rtspBindIpAddress = p.getPropertyStr("rtspBindIpAddress", rtspBindIpAddress);
			rtspBlockSize = p.getPropertyInt("rtspBlockSize", rtspBlockSize);
			
			forceInterleaved = p.getPropertyBoolean("forceInterleaved", forceInterleaved);
			rtspUseContentBase = p.getPropertyBoolean("rtspUseContentBase", rtspUseContentBase);
			rtspFilterUnknownTracks = p.getPropertyBoolean("rtspFilterUnknownTracks", rtspFilterUnknownTracks);
			debugRTSPSession = p.getPropertyBoolean("debugRTSPSession", debugRTSPSession);
			rtspURLDecodeAuthentication = p.getPropertyBoolean("rtspURLDecodeAuthentication", rtspURLDecodeAuthentication);
			rtspRemoveUserInfo = p.getPropertyBoolean("rtspRemoveUserInfo", rtspRemoveUserInfo);
			rtspAuthenticationUseFullURI = p.getPropertyBoolean("rtspAuthenticationUseFullURI", rtspAuthenticationUseFullURI);
			rtspResendAuthenticationHeader = p.getPropertyBoolean("rtspResendAuthenticationHeader", rtspResendAuthenticationHeader);
		}

		// Debug logging for this class turns session tracing on whatever the property says.
		if (WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).isDebugEnabled())
			debugRTSPSession = true;
		
		for(int i=0; i< RTSP_COMMANDS.length; i++)
		{
			rtspCommands.add(RTSP_COMMANDS[i].toLowerCase());
		}
	}

	/**
	 * This method is called to write the debug messages to the log file.
	 * @param s -> String value 
	 */
	public void logDebug(String s)
	{
		// Tracing goes to debug when debug is enabled and to info otherwise, so debugRTSPSession
		// output still shows without debug logging.
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class);
		if (logger.isDebugEnabled())
			logger.debug(s);
		else
			logger.info(s);
	}
	
	/**
	 * This method is called to write the debug messages to the log file.
	 * @param logger -> WMSLogger Interface Object
	 * @param s -> String value 
	 */
	public void logDebug(WMSLogger logger, String s)
	{
		if (logger.isDebugEnabled())
			logger.debug(s);
		else
			logger.info(s);
	}

	/**
	 * This method is called to ping the streaming server.
	 */
	public synchronized void sendPing()
	{
		try
		{
			// Keep-alive is an OPTIONS request on the target URL; it is stored under its CSeq like
			// other requests, so its reply is matched and clears older entries.
			RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
			req.setCommand("OPTIONS");
			req.setTarget(rtspTargetURL);
			req.setCSeq(cseq);
			// The Authorization value is rebuilt for each request because the digest nonce count
			// and URI change with every call.
			if (authenticationHeaderInfo != null)
				req.addHeader("Authorization", authenticationHeaderInfo.getResponse(req.getCommand(), req.getTarget()));

			if (sessionId != null)
				req.addHeader("Session", sessionId);

			requests.put(cseq, req);
			cseq++;
			rtpBasicDataProvider.rtspMessageHook(req);
			byte[] data = req.getMessage();
			if (debugRTSPSession)
				logDebug("RTPSessionDescriptionDataProviderBasicRTSPWorker.send(open): command:" + req.getCommand());
			// If the session field is null this write throws, and the catch below logs the error;
			// doIdle only calls here while a session exists.
			session.write(ByteBuffer.wrap(data));
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error("RTPSessionDescriptionDataProviderBasicRTSPWorker.sendPing: " + e.toString());
			e.printStackTrace();
		}

	}

	/**
	 * This method is called when the RTP session is open.
	 * <p>
	 * The incoming parameter value is an Apache Mina "IoSession" object
	 * </p>
	 * @param session -> Apache Mina IoSession object
	 */
	public void onOpen(IoSession session)
	{
		try
		{
			// Credentials from an earlier connection are dropped, so the first DESCRIBE goes out
			// unauthenticated and a 401 triggers a new challenge round.
			synchronized (this)
			{
				//clear credentials for existing session
				authenticationHeaderInfo = null;
				
				RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				req.setCommand("DESCRIBE");
				req.setTarget(rtspTargetURL);
				req.setCSeq(cseq);
				// The successful reply to this DESCRIBE starts the SETUP chain in processResponse.
				req.addHeader("Accept", "application/sdp");
				requests.put(cseq, req);
				cseq++;
				rtpBasicDataProvider.rtspMessageHook(req);

				byte[] data = req.getMessage();
				if (debugRTSPSession)
					logDebug("RTPSessionDescriptionDataProviderBasicRTSPWorker.send(open): command:" + req.getCommand() + ":" + rtspTargetURL + "\n" + req.toString());
				session.write(ByteBuffer.wrap(data));
			}
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error("RTPSessionDescriptionDataProviderBasicRTSPWorker.onOpen: " + e.toString());
			e.printStackTrace();
		}
		// Registration runs outside the try, so it happens even when building or sending DESCRIBE
		// failed.
		RTPSessionDescriptionDataProviderBasicRTSPSingleton.addSession(rtspTargetURL, session);

	}

	/**
	 * This method is called when the RTP session is closed.
	 * <p>
	 * The incoming parameter value is an Apache Mina "IoSession" object
	 * </p>
	 * @param session -> Apache Mina IoSession object
	 */
	public void onClose(IoSession session)
	{
		synchronized (this)
		{
			// With the field cleared, doIdle stops pinging and close skips TEARDOWN; the removal
			// below uses the session parameter, not the field.
			this.session = null;
		}
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info("RTPSessionDescriptionDataProviderBasicRTSPWorker.onClose");
		RTPSessionDescriptionDataProviderBasicRTSPSingleton.removeSession(rtspTargetURL, session);
	}

	/**
	 * This method is called when incoming buffer messages are receieved.
	 * <p>
	 * The incoming parameter value(s) are an Apache Mina "IoSession" object and Apache Mina "ByteBuffer" object
	 * </p>
	 * @param session -> Apache Mina IoSession object
	 * @param buffer -> Apache Mina ByteBuffer object
	 */
	public void onMessage(IoSession session, ByteBuffer buffer)
	{
		// The first thread to find msgRunning false becomes the only processor and drains msgList
		// in arrival order; other threads just queue their buffer and return, so buffers are
		// decoded one at a time and in order.
		ByteBuffer currentBuffer = null;
		
		synchronized (msgLock)
		{
			msgList.add(buffer);
			if (!msgRunning)
			{
				currentBuffer = msgList.remove(0);
				msgRunning = true;
			}
		}
		if (currentBuffer == null)
			return;

		while(true)
		{
			if (forceInterleaved)
			{			
				synchronized (this)
				{
					decodeMessageInterleaved(session, currentBuffer);
				}
				
				// Handlers are called after the worker's monitor is released, with a null session
				// argument.
				for(PendingInterleaveMessage msg :pendingInterleaveMessages)
				{
					msg.handler.handleMessage(null, msg.buffer, msg.offset, msg.len);
				}
				pendingInterleaveMessages.clear();
			}
			else
			{
				synchronized (this)
				{
					decodeMessage(session, currentBuffer);
				}
			}
			
			// The empty check and the reset of msgRunning share the lock used for enqueueing, so a
			// buffer added after the last removal is either picked up here or starts a new
			// processor.
			synchronized (msgLock)
			{
				if (msgList.size() > 0)
				{
					currentBuffer = msgList.remove(0);
				}
				else
				{
					msgRunning = false;
					break;
				}
			}
					
		}

	}

	public void decodeMessageInterleaved(IoSession session, ByteBuffer buffer)
	{
		// The backing array is read from index 0 up to the limit.
		byte[] data = buffer.array();
		int len = buffer.limit();
		int offset = 0;
		
		// Pending bytes go first: 3 leftover bytes plus a 100-byte read give a 103-byte array with
		// the leftover at the front.
		if (leftover != null)
		{
			RtmpLeftover pendingLeftover = leftover;
			leftover = null;
			byte[] newData = new byte[len + pendingLeftover.len];
			System.arraycopy(pendingLeftover.buffer, pendingLeftover.offset, newData, 0, pendingLeftover.len);
			System.arraycopy(data, 0, newData, pendingLeftover.len, len);
			data = newData;
			len = data.length;
		}

		do
		{
			// A '$' record is four header bytes (the '$', a channel byte, and a big-endian 16-bit
			// length) and then the payload; header bytes 0x24 0x00 0x01 0x2C mean channel 0 with
			// 300 payload bytes, 304 bytes in total.
			if (data[offset] == '$')
			{
				// Both length checks stop the loop on an incomplete record, and the tail is then
				// saved as leftover for the next read.
				if ((len - offset) < 4)
					break;
				int recLen = ((data[offset+2] & 0xFF) << 8) + (data[offset+3] & 0xFF);
				if ((len -offset) < recLen+4)
					break;
				
				// byte 1 is channel
				int channelId = data[offset+1] & 0xFF;
				TrackHolder holder = interleavePortMap.get(channelId);
				
				// Records on channels with no mapped handler are skipped, but offset still moves
				// past them.
				if (holder != null)
				{
					PendingInterleaveMessage msg = new PendingInterleaveMessage();
					// The payload is referenced in the data array without a copy; onMessage
					// delivers it before it takes the next buffer.
					msg.buffer = data;
					msg.offset = offset+4;
					msg.len = recLen;
					msg.handler = holder.handler;
					pendingInterleaveMessages.add(msg);

					if (holder.firstMessage)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info("firstPacket: TCP:$" + channelId);
						holder.firstMessage = false;
					}
				}
				offset += (recLen + 4);
			}
			else
			{
				// Anything not starting with '$' is treated as RTSP text; a null result, or a
				// header-plus-body length longer than what remains, is treated as incomplete and
				// stops the loop.
				int ret[] = RTSPRequestMessage.quickParseHeader(data, offset, len - offset);
				if (ret == null)
					break;

				if ((len - offset) < ret[0] + ret[1])
					break;

				// processMessage gets exactly one complete message here, and PLAY replies it
				// handles may add sender reports to pendingInterleaveMessages.
				processMessage(session, data, offset, ret[0] + ret[1]);
				
				offset += ret[0];
				offset += ret[1];
			}
		} while(offset < len);
		
		// Only an unconsumed tail is saved; when records end exactly at len, no leftover is kept.
		if (offset < len)
		{
			// save all remaing data into buffer
			byte[] leftoverData = new byte[len-offset];
			System.arraycopy(data,  offset, leftoverData, 0, len-offset);

			RtmpLeftover newLeftover = new RtmpLeftover();
			newLeftover.buffer = leftoverData;  
			newLeftover.offset = 0;  
			newLeftover.len    = leftoverData.length;  
			leftover = newLeftover;
		}
	}

	public synchronized void decodeMessage(IoSession session, ByteBuffer buffer)
	{
		try
		{
			if (buffer != null)
			{
				// Only the buffer's remaining bytes are copied, starting at its current position.
				int len = buffer.remaining();
	
				// A fresh buffer is made when none is held; for example a 5000-byte first chunk
				// gets a 5000-byte array, and a 100-byte chunk gets 2048.
				if (msgBuffer == null)
				{
					msgExtent = 0;
					msgPosition = 0;
					msgBuffer = new byte[Math.max(MSGBUFFER_SIZE, len)];
				}
	
				// Growth is exact: with 2000 bytes held in a 2048 array and 100 more arriving, a
				// 2100-byte array is made; the held bytes keep their offsets.
				if (msgExtent + len > msgBuffer.length)
				{
					byte[] newbuf = new byte[msgExtent + len];
					System.arraycopy(msgBuffer, 0, newbuf, 0, msgExtent);
					msgBuffer = newbuf;
				}
	
				buffer.get(msgBuffer, msgExtent, len);
				msgExtent += len;
	
				// Only whole messages are consumed; a partial message stays at msgPosition, and
				// the next chunk is appended after it.
				int processedBytes = processMessage(session, msgBuffer, msgPosition, msgExtent - msgPosition);
				
				msgPosition += processedBytes;
				
				// The buffer is dropped only when every byte is consumed; otherwise it is kept,
				// with parsed bytes still in front of msgPosition.
				if (msgPosition == msgExtent)
				{
					msgPosition = 0;
					msgExtent = 0;
					msgBuffer = null;
				}
			}
		}
		catch (Exception e)
		{
			// A failure is logged and the buffer state is left as it was.
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error("RTPSessionDescriptionDataProviderBasicRTSPWorker.onMessage: " + e.toString());
		}		
	}
	
	private int processMessage(IoSession session, byte[] msgBuffer, int msgPosition, int msgLength)
	{
		int bytesProcessed = 0;
		
		// All complete messages are parsed first and dispatched afterwards, so a parse failure
		// part-way still lets the messages before it be handled.
		List<RTPSessionDescriptionDataProviderBasicRTSPResponse> responses = new ArrayList<RTPSessionDescriptionDataProviderBasicRTSPResponse>();

		// decode all messages and then process
		
		try
		{
			do
			{
				// A length of 0 means the header is not complete, and a length above what remains
				// means the body is not complete; either case stops parsing and leaves those bytes
				// unconsumed.
				int messageLen = RTPSessionDescriptionDataProviderBasicRTSPResponse.getResponseLength(msgBuffer, msgPosition, msgLength);
				if (messageLen == 0)
					break;
				if (messageLen > msgLength)
					break;
	
				RTPSessionDescriptionDataProviderBasicRTSPResponse response = new RTPSessionDescriptionDataProviderBasicRTSPResponse();
				response.setLoggingContext(contentBase==null?"unknown":contentBase);
				response.parseMessage(msgBuffer, msgPosition, messageLen);
	
				responses.add(response);

				msgPosition += messageLen;
				msgLength -= messageLen;
				// The count goes up only after a message is parsed and queued, so the caller skips
				// just the bytes of messages that will be handled.
				bytesProcessed += messageLen;
				
			} while(msgLength != 0);		
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error( "RTPSessionDescriptionDataProviderBasicRTSPWorker.processMessage: " + e.toString());
		}
		
		try
		{
			// process all decoded messages
			for(RTPSessionDescriptionDataProviderBasicRTSPResponse response : responses)
			{
				// Responses are handled in the order they arrived.
				processResponse(session, response);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error( "RTPSessionDescriptionDataProviderBasicRTSPWorker.processMessage: " + e.toString());
		}

		return bytesProcessed;
	}
	
	private void processResponse(IoSession session, RTPSessionDescriptionDataProviderBasicRTSPResponse response)
	{
		try
		{
			int responseCSeq = response.getCSeq();

			// A reply with a negative CSeq is logged and dropped.
			if (responseCSeq < 0)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error("RTPSessionDescriptionDataProviderBasicRTSPWorker.processResponse: CSeq less than zero");
				return;
			}

			String rtspProtocol = response.getProtocol();
			WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
			if (debugRTSPSession)
				logDebug(logger,"*** RTSPMessageReceive ***\n" + response.toString());
			
			// A server-sent GET_PARAMETER request is answered at once rather than matched against
			// requests; it can also supply the session id.
			if (rtspProtocol.equalsIgnoreCase("GET_PARAMETER"))
			{
				if (sessionId == null)
				{
					String tmpSessionId = response.getSessionId();
					if (tmpSessionId != null)
					{
						sessionId = tmpSessionId;
						sessionTimeout = response.getSessionTimeout();
					}
				}
	
				// The reply is built with the request class: its three start-line fields get
				// response.getResponse(), "200" and "OK", and it echoes the server's CSeq without
				// being stored in requests.
				RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				req.setCommand(response.getResponse());
				req.setTarget("200");
				req.setProtocol("OK");
	
				if (sessionId != null)
					req.addHeader("Session", sessionId);
				
				if (authenticationHeaderInfo != null)
					req.addHeader("Authorization", authenticationHeaderInfo.getResponse(req.getCommand(), req.getTarget()));

				req.setCSeq(response.getCSeq());
	
				rtpBasicDataProvider.rtspMessageHook(req);
				if (debugRTSPSession)
					logDebug(logger, "RTPSessionDescriptionDataProviderBasicRTSPWorker.send: pingResponse:"+req.getCommand() + " " + req.getTarget() + " " + req.getProtocol() + " CSeq:" + response.getCSeq() + " Session:" + sessionId);
				session.write(ByteBuffer.wrap(req.getMessage()));
			}
			else
			{
				// Anything other than GET_PARAMETER must match a stored request by CSeq; replies
				// that match none are logged and ignored.
				RTPSessionDescriptionDataProviderBasicRTSPRequest request = requests.get(responseCSeq);
	
				if (request != null)
				{
					processResponse(session, request, response);
					
					// remove requests older than the current request
					responseCSeq--;
					while(requests.remove(responseCSeq) != null)
					{
						responseCSeq--;
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error("RTPSessionDescriptionDataProviderBasicRTSPWorker.processResponse: request missing: CSeq: "+responseCSeq);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error("RTPSessionDescriptionDataProviderBasicRTSPWorker.processResponse: " + e.toString());
		}
	}

	/**
	 * Holds the username, password and the digest challenge values, or only a ready Basic header
	 * in basicStr, so that later requests can be signed.
	 */
	class AuthInfo
	{
		String method = null;
		String uri = null;
		String username = null;
		String password = null;
		String realmName = null;
		String nonce = null;
		String qop = null;
		String nonceCount = null;
		String cnonce = null;

		String basicStr = null;
		
		/**
		 * Basic returns the stored header unchanged. Digest rebuilds the URI from each request
		 * target (path only, or the full URI without user info when rtspAuthenticationUseFullURI
		 * is set; the previous URI is kept if parsing fails), takes the next nonce count, and
		 * computes a new response with the stored cnonce.
		 */
		public String getResponse(String method, String requestUri)
		{
			String authorizationStr = "";
		
			if (basicStr != null)
			{
				authorizationStr = basicStr;
			}
			else
			{
				try
				{
					URI uri = new URI(requestUri);
					URI fullUri = new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(), uri.getPath(), uri.getQuery(), uri.getFragment());
					if (rtspAuthenticationUseFullURI)
						this.uri = fullUri.toString();
					else
						this.uri = uri.getPath();
				} catch (Exception e)
				{
				}

				// The nonce count is padded with zeros to 8 digits: a count of 3 becomes
				// "00000003". It advances even when qop is null and nc is not sent.
				String str = digestAuthNonceCount + "";
				while(str.length() < 8)
				{
					str  = "0" + str;
				}
				nonceCount = str;
				digestAuthNonceCount++;
				
				this.method = method;
				String response = MD5DigestUtils.generateAuth(method, this.uri, username, password, realmName, nonce, qop, nonceCount, cnonce);
								
				authorizationStr += "username=\"" + username + "\"";

				authorizationStr += ", realm=\"" + realmName + "\"";

				authorizationStr += ", nonce=\"" + nonce + "\"";

				authorizationStr += ", uri=\"" + this.uri + "\"";

				//qop
				if (qop != null)
				{
					authorizationStr += ", qop=\"" + qop + "\"";

					authorizationStr += ", nc=" + nonceCount;

					authorizationStr += ", cnonce=\"" + cnonce + "\"";
				}

				authorizationStr += ", response=\"" + response + "\"";
				
				authorizationStr = "Digest " + authorizationStr;
			}
			
			return authorizationStr;
		}
	}
						
	private void processResponse(IoSession session, RTPSessionDescriptionDataProviderBasicRTSPRequest request, RTPSessionDescriptionDataProviderBasicRTSPResponse response)
	{
		try
		{
			if (debugRTSPSession)
			{
				logDebug("RTPSessionDescriptionDataProviderBasicRTSPWorker.processResponse: command:" + request.getCommand() + " response:" + response.getHeader("uri") + " status:" + response.getStatus() + " handled:" + request.isHandled());
			}

			// A request already handled ignores further replies with its CSeq.
			if (request.isHandled())
				return;

			int status = response.getStatus();

			if (sessionId == null)
			{
				String tmpSessionId = response.getSessionId();
				if (tmpSessionId != null)
				{
					sessionId = tmpSessionId;
					sessionTimeout = response.getSessionTimeout();
				}
			}

			RTPContext rtpContext = appInstance.getVHost().getRTPContext();

			if (status == 401)
			{
				// When the request that got the 401 was itself a credential retry, it is only
				// logged; sending no further retry keeps a wrong password from causing a loop.
				if (request.isAuthResponse())
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn("RTPSessionDescriptionDataProviderBasicRTSPWorker.processResponse: Authentication required[" + status + "]: Authorization failed.");				
				}
				else
				{
					// 401-unauthorized
					if (userInfo != null)
					{
						String userId = "";
						String password = "";

						// userInfo is split at the first colon, so "user:p%40ss" gives user "user"
						// and password "p%40ss", which URL decoding turns into "p@ss"; with no
						// colon the password is empty.
						int pos = userInfo.indexOf(":");

						if (pos < 0)
						{
							userId = userInfo;
						}
						else
						{
							password = userInfo.substring(pos+1);
							userId = userInfo.substring(0, pos);
						}
						
						// decode
						if (rtspURLDecodeAuthentication)
						{
							try { password = URLDecoder.decode(password, "UTF-8"); } catch(Exception e){}
							try { userId = URLDecoder.decode(userId, "UTF-8"); } catch(Exception e){}
						}

						//WWW-Authenticate: Basic realm="AdobeVMS"

						List<String> authHeaders = response.getHeaderList("www-authenticate");
						String digestAuthHeader = null;
						String basicAuthHeader = null;
						String header = null;
						// With several WWW-Authenticate headers, the last Digest one and the last
						// Basic one are kept, and Digest is used when both exist; header keeps the
						// last one seen, for the warning.
						for(String oneHeader : authHeaders)
						{
							if (oneHeader.toLowerCase().startsWith("digest "))
								digestAuthHeader = oneHeader;
							else if (oneHeader.toLowerCase().startsWith("basic "))
								basicAuthHeader = oneHeader;
							header = oneHeader;
						}
						
						if (digestAuthHeader != null)
						{
							Map<String,String> authParams = AuthenticationUtils.parseAuthenticationValues(digestAuthHeader.substring("digest ".length()));
							
							String realmName = null;
							String nonce = null;
							String authResponse = null;
							String nonceCount = null;
							String qop = null;
							String uri = null;
							String cnonce = null;

							try
							{
								// The digest URI defaults to the target URL's path, or the full
								// URI without user info when rtspAuthenticationUseFullURI is set;
								// a "uri" parameter in the challenge replaces it.
								URI targetUri = new URI(rtspTargetURL);
								URI fullUri = new URI(targetUri.getScheme(), null, targetUri.getHost(), targetUri.getPort(), targetUri.getPath(), targetUri.getQuery(), targetUri.getFragment());
								if (rtspAuthenticationUseFullURI)
									uri = fullUri.toString();
								else
									uri = targetUri.getPath();
							} catch (Exception e)
							{
							}

							String method = request.getCommand();
							realmName = authParams.get("realm");
							nonce = authParams.get("nonce");
							qop = authParams.get("qop");

							if (authParams.containsKey("uri"))
								uri = authParams.get("uri");

							// cnonce and nc are produced only when the server asked for qop, and
							// they appear in the header only then.
							if (qop != null)
							{
								// generate cnonce
								byte[] dcnonce = new byte[4];
								new Random(System.currentTimeMillis()).nextBytes(dcnonce);
								cnonce = BufferUtils.encodeHexString(dcnonce);

								String str = digestAuthNonceCount + "";
								while(str.length() < 8)
								{
									str  = "0" + str;
								}
								nonceCount = str;
								digestAuthNonceCount++;
							}

							// Keeping the challenge lets every later request be signed without
							// waiting for another 401.
							if (rtspResendAuthenticationHeader)
							{
								authenticationHeaderInfo = new AuthInfo();
								authenticationHeaderInfo.method = method;
								authenticationHeaderInfo.uri = uri;
								authenticationHeaderInfo.username = userId;
								authenticationHeaderInfo.password = password;
								authenticationHeaderInfo.realmName = realmName;
								authenticationHeaderInfo.nonce = nonce;
								authenticationHeaderInfo.qop = qop;
								authenticationHeaderInfo.nonceCount = nonceCount;
								authenticationHeaderInfo.cnonce = cnonce;
							}
							
							
							authResponse = MD5DigestUtils.generateAuth(method, uri, userId, password, realmName, nonce, qop, nonceCount, cnonce);
							String authorizationStr = "";
							
							authorizationStr += "username=\"" + userId + "\"";

							authorizationStr += ", realm=\"" + realmName + "\"";

							authorizationStr += ", nonce=\"" + nonce + "\"";

							authorizationStr += ", uri=\"" + uri + "\"";

							//qop
							if (qop != null)
							{
								authorizationStr += ", qop=\"" + qop + "\"";

								authorizationStr += ", nc=" + nonceCount;

								authorizationStr += ", cnonce=\"" + cnonce + "\"";
							}

							authorizationStr += ", response=\"" + authResponse + "\"";

							authorizationStr = "Digest " + authorizationStr;


							// The retry is a clone of the refused request with a new CSeq and the
							// Authorization header; setAuthResponse marks it so that a second 401
							// is not retried.
							RTPSessionDescriptionDataProviderBasicRTSPRequest req = request.clone();
							req.setCSeq(cseq);
							req.addHeader("Authorization", authorizationStr);
							req.setAuthResponse(true);

							requests.put(cseq, req);
							cseq++;
							rtpBasicDataProvider.rtspMessageHook(req);
							if (debugRTSPSession)
								logDebug("RTPSessionDescriptionDataProviderBasicRTSPWorker.send: command:" + req.getCommand() + "\n" + req.toString());
							session.write(ByteBuffer.wrap(req.getMessage()));
						}
						else if (basicAuthHeader != null)
						{
							AuthenticationUtils.parseAuthenticationValues(basicAuthHeader.substring("basic ".length()));
						
							// Basic encodes the raw userInfo text, not the URL-decoded parts; the
							// leading space makes "Basic" + this string read "Basic <base64>".
							String authorizationStr = " " + Base64.encodeBytes(userInfo.getBytes());

							if (rtspResendAuthenticationHeader)
							{
								authenticationHeaderInfo = new AuthInfo();
								authenticationHeaderInfo.basicStr = "Basic" + authorizationStr;
							}

							RTPSessionDescriptionDataProviderBasicRTSPRequest req = request.clone();
							req.setCSeq(cseq);
							req.addHeader("Authorization", "Basic" + authorizationStr);
							req.setAuthResponse(true);

							requests.put(cseq, req);
							cseq++;

							rtpBasicDataProvider.rtspMessageHook(req);
							if (debugRTSPSession)
								logDebug("RTPSessionDescriptionDataProviderBasicRTSPWorker.send: command:" + req.getCommand() + "\n" + req.toString());

							session.write(ByteBuffer.wrap(req.getMessage()));
						}
						else
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn("RTPSessionDescriptionDataProviderBasicRTSPWorker.processResponse: Authentication required[" + status + "]: Unknown authentication model: "+header);
							
						}
					}
					else
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn("RTPSessionDescriptionDataProviderBasicRTSPWorker.processResponse: Authentication required[" + status + "]: Username password not available");
				}
			}
			else if (request.getCommand().equals("DESCRIBE"))
			{
				if (status != 200)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn("RTPSessionDescriptionDataProviderBasicRTSPWorker.processResponse: DESCRIBE: Status: "+status);
				}
				else
				{
                    // Content-Base is replaced only when the reply has one; it becomes the base
                    // for SETUP and PLAY targets.
                    String contentBaseHeader = response.getHeader("content-base");
                    if (contentBaseHeader != null)
                    		contentBase = contentBaseHeader;
                    sdpDataTmp = response.getBodyAsString();
                    
					if (sdpDataTmp != null)
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(null);
						if (debugRTSPSession)
							logDebug(logger, sdpDataTmp);

						// Track state is reset for this SDP; lines before the first m= line go to
						// the "header" pseudo-track.
						tracks.clear();
						trackMap.clear();
						RTSPTrack track = new RTSPTrack();
						track.trackId = "header";
						trackMap.put(track.trackId, track);
						
						// CRLF is turned into LF before bare CR, so each line break becomes a
						// single \n and no empty lines appear.
						sdpDataTmp = sdpDataTmp.replace("\r\n", "\n");
						sdpDataTmp = sdpDataTmp.replace("\r", "\n");
						
						String[] lines = sdpDataTmp.split("\n");
						boolean foundTrackControl = false;
						String tmpDestination = null;
						int tmpTTL = -1;
						boolean foundMulticastAddress = false;
						String mediaType = "";
						
						for(int i=0; i< lines.length; i++)
						{
							String line = lines[i].trim();

							// Each m= line opens a new track that takes the session-level c=
							// destination, multicast flag and TTL found so far.
							if (line.startsWith("m="))
							{
								track = new RTSPTrack();
								
								if (tmpDestination != null)
								{
									track.destination = tmpDestination;
									track.isMulticast = foundMulticastAddress;
								}

								if (tmpTTL > 0)
								{
									track.ttl = tmpTTL;
								}

								// For "video 5004/2 RTP/AVP 96" mediaType becomes "video" and the
								// port 5004, so clientPort is 5004 and clientCPort 5005; a port of
								// 0 or one that cannot be parsed leaves both at 0.
								String[] fields = line.substring(2).split("[ ]");
								if (fields.length > 1)
								{
									try
									{
										//search for media
										mediaType = fields[0];
										String portStr = fields[1].split("/")[0];
										int port = Integer.parseInt(portStr);
										if (port > 0)
										{
											track.clientPort = port;
											track.clientCPort = port + 1;
										}
									}
									catch (Exception e)
									{
									}									
								}
								
								foundTrackControl = true;
							}
							else if (line.startsWith("c="))
							{
								//multicast address
								String tmpLine = line.substring(2).trim();
								if (tmpLine.length() > 0)
								{
									// From "IN IP4 <address>/16", fields[2] gives the address and
									// TTL 16; before the first m= line these are session defaults,
									// after it they apply to the current track.
									String[] fields = tmpLine.split("[ ]");
									if (fields.length >= 3)
									{
										String address = fields[2].trim();
										String ttlStr = null;
										int pos = address.indexOf("/");
										if (pos >= 0)
										{
											ttlStr = address.substring(pos+1);
											address = address.substring(0, pos);
										}
										
										if (ttlStr != null)
										{
											int lttl = -1;
											try
											{
												lttl = Integer.parseInt(ttlStr);
											}
											catch (Exception e)
											{
											}
											if (lttl > 0)
											{
												if (!foundTrackControl)
													tmpTTL = lttl;												
												else
													track.ttl = lttl;
											}
										}
										
										boolean isMulticast = NetworkUtils.isAddressMulticast(address);
										
										if (!foundTrackControl)
										{
											tmpDestination = address;
											foundMulticastAddress = isMulticast;
										}
										else
										{
											track.destination = address;
											track.isMulticast = isMulticast;
										}
									}
								}
							}
							
							else if (line.startsWith("a=control"))
							{
								// Text after the first colon is the control value, so
								// "a=control:trackID=1" gives "trackID=1" and an absolute URL
								// keeps its own colons.
								int pos = line.indexOf(":");
								if (pos >= 0)
								{
									String control = line.substring(pos + 1);
									if (foundTrackControl)
									{
										// Only a control line inside a media section registers a
										// track; with rtspFilterUnknownTracks set, media whose
										// type contains neither "audio" nor "video" is left out of
										// tracks and trackMap, so its lines are dropped from the
										// rebuilt SDP.
										if (!rtspFilterUnknownTracks || mediaType.toLowerCase().indexOf("audio") >= 0 || mediaType.toLowerCase().indexOf("video") >= 0)
										{
											tracks.add(control);
											track.trackId = control;
											trackMap.put(track.trackId, track);
										}
									}
								}
									
							}
							// Every line, m= and a=control included, is kept on the current track
							// so buildSDPData can write it back.
							track.lines.add(line);
						}
						
						// When media sections exist but none had a control line, the last media
						// track is registered under an empty id, so its SETUP goes to the base URL
						// followed by "/".
						if (tracks.size() <= 0 && foundTrackControl)
						{
							String trackId = "";
							tracks.add(trackId);
							track.trackId = trackId;
							trackMap.put(track.trackId, track);
						}
						

						if (debugRTSPSession)
						{
							String tmp = "";
							for(String key: trackMap.keySet())
							{
								if (tmp.length() > 0)
								{
									tmp += ",";
								}
								if (key.length() <= 0)
									key = "<empty>";
								tmp += key;
							}
							logDebug("DESCRIBE: SDP: trackCount:" + tracks.size() + " trackNames:[" + tmp + "]");
						}
						
						// Only the first SETUP is sent here; each SETUP reply sends the next one,
						// so the tracks are set up strictly one after another.
						if (tracks.size() > trackPosition)
						{
							String trackId = tracks.get(trackPosition);
							RTSPTrack rtspTrack = trackMap.get(trackId);
							
							trackPosition++;
							RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
							req.setCommand("SETUP");
							if (trackId.indexOf("://") >= 0)
								req.setTarget(trackId);
							else
							{
								if (rtspUseContentBase && contentBase != null)
								{
									WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info("RTPSessionDescriptionDataProviderBasicRTSPWorker.processResponse: SETUP: " + contentBase + trackId);

									req.setTarget(contentBase + trackId);
								}
								else
								{
									int p = rtspTargetURL.indexOf("?");
									if (p >= 0)
										req.setTarget(rtspTargetURL.substring(0, p) + "/" + trackId + rtspTargetURL.substring(p));
									else
										req.setTarget(rtspTargetURL + "/" + trackId);
								}
							}

							if (sessionId != null)
								req.addHeader("Session", sessionId);

							// Interleaved mode asks for a pair of channels per track (the third
							// track gets 4-5); multicast repeats the SDP destination and ports;
							// unicast acquires a local UDP pair, which close releases.
							if (forceInterleaved)
							{
								req.addHeader("Transport", "RTP/AVP/TCP;unicast;interleaved=" + (interleaveIndex*2 + 0) + "-" + (interleaveIndex*2+1));
								interleaveIndex++;
							}
							else if (rtspTrack.isMulticast)
							{
								req.addHeader("Transport", "RTP/AVP/UDP;multicast;destination="+rtspTrack.destination+";client_port=" + rtspTrack.clientPort + "-" + rtspTrack.clientCPort + (rtspTrack.ttl > 0?";ttl="+rtspTrack.ttl:""));							
							}
							else
							{
								int port = rtpContext.acquireUDPPortPair();
								portPairs.add(port);
								req.addHeader("Transport", "RTP/AVP/UDP;unicast;client_port=" + port + "-" + (port + 1));
							}

							if (rtspBlockSize > 0)
							{
								req.addHeader("Blocksize", rtspBlockSize + "");
							}
							
							req.setCSeq(cseq);
							if (authenticationHeaderInfo != null)
								req.addHeader("Authorization", authenticationHeaderInfo.getResponse(req.getCommand(), req.getTarget()));
	
							// The track id lets the SETUP reply find the track whose Transport
							// header it carries.
							req.setTrackId(trackId);
							requests.put(cseq, req);
							cseq++;
	
							rtpBasicDataProvider.rtspMessageHook(req);
							if (debugRTSPSession)
								logDebug("RTPSessionDescriptionDataProviderBasicRTSPWorker.send: command:" + req.getCommand() + "\n" + req.toString());
							session.write(ByteBuffer.wrap(req.getMessage()));
						}					
					}
				}
			}
			else if (request.getCommand().equals("SETUP"))
			{
				
				//Transport RTP/AVP/UDP;unicast;client_port=40652-40653;server_port=1234-1235, RTP/AVP/TCP;unicast;interleaved=0-1;ssrc=16ED0577
				String trackId = request.getTrackId();
				RTSPTrack rtspTrack = trackMap.get(trackId);
				if (rtspTrack != null)
					rtspTrack.transport = response.getHeader("transport");
				else
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn("RTPSessionDescriptionDataProviderBasicRTSPWorker.processResponse: SETUP: TrackId not found: "+trackId);
				
				// The next track gets its SETUP; when none are left, the SDP for the stream is
				// built.
				if (tracks.size() > trackPosition)
				{
					trackId = tracks.get(trackPosition);
					rtspTrack = trackMap.get(trackId);
					
					trackPosition++;
					RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
					req.setCommand("SETUP");
					if (trackId.indexOf("://") >= 0)
						req.setTarget(trackId);
					else
					{
						if (rtspUseContentBase && contentBase != null)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info("RTPSessionDescriptionDataProviderBasicRTSPWorker.processResponse: SETUP: " + contentBase + trackId);
							req.setTarget(contentBase + trackId);
						}
						else
						{
							int p = rtspTargetURL.indexOf("?");
							if (p >= 0)
								req.setTarget(rtspTargetURL.substring(0, p) + "/" + trackId + rtspTargetURL.substring(p));
							else							
								req.setTarget(rtspTargetURL + "/" + trackId);
						}
					}
						
					if (sessionId != null)
					{
						req.addHeader("Session", sessionId);
					}

					if (forceInterleaved)
					{
						req.addHeader("Transport", "RTP/AVP/TCP;unicast;interleaved=" + (interleaveIndex*2 + 0) + "-" + (interleaveIndex*2+1));
						interleaveIndex++;
					}
					else if (rtspTrack.isMulticast)
					{
						req.addHeader("Transport", "RTP/AVP/UDP;multicast;destination="+rtspTrack.destination+";client_port=" + rtspTrack.clientPort + "-" + rtspTrack.clientCPort + (rtspTrack.ttl > 0?";ttl="+rtspTrack.ttl:""));							
					}
					else
					{
						int port = rtpContext.acquireUDPPortPair();
						portPairs.add(port);
						req.addHeader("Transport", "RTP/AVP/UDP;unicast;client_port=" + port + "-" + (port + 1));
					}

					if (rtspBlockSize > 0)
					{
						req.addHeader("Blocksize", rtspBlockSize + "");
					}
						
					req.setCSeq(cseq);
					if (authenticationHeaderInfo != null)
						req.addHeader("Authorization", authenticationHeaderInfo.getResponse(req.getCommand(), req.getTarget()));

					req.setTrackId(trackId);
					requests.put(cseq, req);
					cseq++;
					rtpBasicDataProvider.rtspMessageHook(req);
					if (debugRTSPSession)
						logDebug("RTPSessionDescriptionDataProviderBasicRTSPWorker.send: command:" + req.getCommand() + "\n" + req.toString());
					session.write(ByteBuffer.wrap(req.getMessage()));
					
				}
				else
				{
					// all tracks are set up
					buildSDPData();
				}				
			}
			else if (request.getCommand().equals("PLAY"))
			{
				// Only in interleaved mode, after sessionStart has set rtpSession, does the
				// RTP-Info header get read.
				if (forceInterleaved && rtpSession != null)
				{
					RTPStream	rtspStream = rtpSession.getRTSPStream();
					if (rtspStream != null)
					{
						String rtpInfo = response.getHeader("rtp-info");
						if (rtpInfo != null)
						{
							rtpInfo = rtpInfo.trim();
							if (rtpInfo.length() > 0)
							{
								long ntpTime = RTCPUtils.toNtpTime(System.currentTimeMillis());

								String items[] = rtpInfo.split("[,]");
								for(int i=0; i< items.length; i++)
								{
									String item = items[i].trim();
									if (item.length() > 0)
									{
										String url = null;
										long seq = -1L;
										long rtpTime = -1L;
										
										String tmpItems[] = item.split("[;]");
										for(int j=0; j< tmpItems.length; j++)
										{
											String tmpItem = tmpItems[j].trim();
											if (tmpItem.length() > 0)
											{
												String tmpKey = tmpItem;
												String tmpValue = null;
												int pos = tmpItem.indexOf("=");
												if (pos >= 0)
												{
													tmpKey = tmpItem.substring(0, pos).trim();
													tmpValue = tmpItem.substring(pos+1).trim();
												}
												if (tmpKey.equalsIgnoreCase("url"))
												{
													url = tmpValue;
												}
												else if (tmpKey.equalsIgnoreCase("rtptime"))
												{
													try
													{
														rtpTime = Long.parseLong(tmpValue);
													} catch (Exception e)
													{
													}
												}
												else if (tmpKey.equalsIgnoreCase("seq"))
												{
													try
													{
														seq = Long.parseLong(tmpValue);
													} catch (Exception e)
													{
														seq = -1L;
													}
												}											
											}
										}
										
										
										if (url != null && rtpTime >= 0)
										{
											String trackName = url;
											int pos = url.lastIndexOf("/");
											if (pos >= 0)
											{
												trackName =  url.substring(pos+1);
											}
											
											RTPTrack rtpTrack = rtspStream.getTrack(trackName);
											if (rtpTrack != null)
											{
												// A sender report pairing the current wall-clock
												// time as NTP with the announced RTP time is queued
												// for the track's RTCP handler, and onMessage
												// delivers it after decoding.
												byte[] senderReport = RTCPUtils.createSenderReport(rtpTrack, ntpTime, rtpTime, 0L, 0L);
												if (senderReport != null)
												{
													PendingInterleaveMessage msg = new PendingInterleaveMessage();
													msg.buffer = senderReport;
													msg.offset = 0;
													msg.len = senderReport.length;
													msg.handler = rtpTrack.getRTCPMessageHandler();
													pendingInterleaveMessages.add(msg);
													WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info("senderReport[RTP-Info]: "+trackName);
													rtspStream.setResyncAudioVideoOnSR(false);
												}
											}
										}
									}
								}
							}
						}							
					}
				}
			}
			else if (request.getCommand().equals("TEARDOWN"))
			{
				// The reply to TEARDOWN closes the connection.
				session.close();
			}
			// A request is marked handled only when its branch finished without an exception.
			request.setHandled(true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error("RTPSessionDescriptionDataProviderBasicRTSPWorker.processResponse: " + e.toString());
		}
	}
	
	private void buildSDPData()
	{
		try
		{
			String sdp = "";
			
			RTSPTrack track = trackMap.get("header");
			if (track != null)
			{
				// Session-level lines are copied without their c= line, which is replaced by the
				// bind-address line below when rtspBindIpAddress is set.
				for(String line:track.lines)
				{
					if (!line.startsWith("c="))
						sdp += line + "\r\n";
				}
			}
			
			if (rtspBindIpAddress != null)
				sdp += "c=IN IP4 " + rtspBindIpAddress + "\r\n";

			// Tracks are written in SETUP order; a control value that is not in trackMap is
			// skipped.
			for(String trackId:this.tracks)
			{
				track = trackMap.get(trackId);
				if (track != null)
				{
					for(String oneLine:track.lines)
					{
						String protoLine = null;
						String ssrcLine = null;
						String connectionLine = null;
						
						if (oneLine.startsWith("m="))
						{
							// m=audio 56594 RTP/AVP 98
							
							String[] fields = oneLine.substring(2).split("[ ]");

							// The port comes from the parsed Transport header (client_port or
							// interleaved) and falls back to the SDP port; "m=audio 56594 RTP/AVP
							// 98" with client_port=40652-40653 becomes "m=audio 40652 RTP/AVP 98".
							// Interleaved mode writes port 0.
							int port = track.getClientPort();

							if (forceInterleaved)
								port = 0;
							
							if (fields.length > 1)
								fields[1] = port + "";
							
							oneLine = "m=";
							for(int k=0; k< fields.length; k++)
							{
								if (k > 0)
									oneLine += " ";
								oneLine += fields[k];
							}

							// check for SSRC
							long ssrc = track.getSSRC();
							if (ssrc > 0)
							{
								ssrcLine = "a=ssrc:"+ssrc+" stream";
							}

							// check for proto
							if (forceInterleaved)
							{
								// In interleaved mode the channel pair goes into an a=proto line,
								// such as "a=proto:RTP/AVP/TCP;interleaved=0-1".
								protoLine = "a=proto:RTP/AVP/TCP;interleaved="+track.getClientPort()+"-"+track.getClientCPort();
							}
							
							// check for c=
							if (track.isMulticast)
							{
								// A multicast track gets a new c= line from its destination and
								// TTL.
								connectionLine = "c=IN IP4 "+track.getDestination() + (track.getTTL() > 0?"/"+track.getTTL():"");
							}							
						}
						
						// The track's own c= lines are dropped; after an m= line, any new c=, ssrc
						// and proto lines follow it in that order.
						if (!oneLine.startsWith("c="))
							sdp += oneLine + "\r\n";
						if (connectionLine != null)
							sdp += connectionLine + "\r\n";
						if (ssrcLine != null)
							sdp += ssrcLine + "\r\n";
						if (protoLine != null)
							sdp += protoLine + "\r\n";
					}
				}
			}

			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			if (debugRTSPSession)
				logDebug(logger, sdp);
			
			synchronized (this)
			{
				sdpData = sdp;
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info("RTPSessionDescriptionDataProviderBasicRTSPWorker.buildSDPData: sessionId:"+sessionId + " sessionTimeout:" + sessionTimeout);
				// Keep-alives run every half of sessionTimeout, or every rtspValidationFrequency
				// when there is no timeout; if both are zero, lastPingTime stays -1 and doIdle
				// never pings.
				if (sessionTimeout > 0 || rtspValidationFrequency > 0)
				{
					if (sessionTimeout > 0)
						pingFrequency = sessionTimeout / 2;
					else if (rtspValidationFrequency > 0)
						pingFrequency = rtspValidationFrequency;

					lastPingTime = System.currentTimeMillis();
				}
			}
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error("RTPSessionDescriptionDataProviderBasicRTSPWorker.buildSDPData: " + e.toString());
		}
	}

	/**
	 * Called when the Apache Mina session is idle; does nothing.
	 * @param session -> Apache Mina IoSession Object
	 */
	public synchronized void onIdle(IoSession session)
	{
	}

	/**
	 * Sends a keep-alive ping to the RTSP source once the ping interval has elapsed.
	 */
	public synchronized void doIdle()
	{
		try
		{
			// Pings need a live session and a start time from buildSDPData.
			if (session != null)
			{
				if (lastPingTime > 0)
				{
					long curTime = System.currentTimeMillis();

					// With pingFrequency 15000, a ping goes out on the first doIdle call 15000 ms
					// or more after the last one, and the timer restarts from that call.
					if (curTime - lastPingTime >= pingFrequency)
					{
						lastPingTime = curTime;
						sendPing();
					}
				}
			}
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error("RTPSessionDescriptionDataProviderBasicRTSPWorker.buildSDPData: " + e.toString());
		}
	}

	/**
	 * This method returns the SDP data.
	 * @return String representing the SDP data
	 */
	public synchronized String getSDPData()
	{
		return sdpData;
	}

	/**
	 * This method closes any session that might exist and releases associated class levels variables: session and port pairs for the session. 
	 */
	public synchronized void close()
	{
		// Interleaved delivery stops first, then every acquired UDP pair is returned and the list
		// is emptied, so a second close releases nothing twice.
		rtpSession = null;
		interleavePortMap.clear();
		
		RTPContext rtpContext = appInstance.getVHost().getRTPContext();

		for (Integer portPair : portPairs)
		{
			rtpContext.releaseUDPPortPair(portPair);
		}
		portPairs.clear();
		
		// TEARDOWN is sent only while connected; the write is joined before the session closes so
		// the request is sent, and a null future leaves the session open.
		if (session != null)
		{
			RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
			req.setCommand("TEARDOWN");
			req.setTarget(rtspTargetURL);
			
			if (sessionId != null)
				req.addHeader("Session", sessionId);
			req.setCSeq(cseq);

			if (authenticationHeaderInfo != null)
				req.addHeader("Authorization", authenticationHeaderInfo.getResponse(req.getCommand(), req.getTarget()));

			requests.put(cseq, req);
			cseq++;
			rtpBasicDataProvider.rtspMessageHook(req);
			if (debugRTSPSession)
				logDebug("RTPSessionDescriptionDataProviderBasicRTSPWorker.send: command:" + req.getCommand() + "\n" + req.toString());
			WriteFuture future = session.write(ByteBuffer.wrap(req.getMessage()));
			if (future != null)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info("RTPSessionDescriptionDataProviderBasicRTSPWorker.close closeSession");
				try
				{
					future.join();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error("RTPSessionDescriptionDataProviderBasicRTSPWorker.close session.join:"+e.toString());					
				}
				try
				{
					session.close();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error("RTPSessionDescriptionDataProviderBasicRTSPWorker.close session.close:"+e.toString());					
				}
			}
		}
	}

	/**
	 * This method is used to establish a connection to a RTSP source.
	 * <p>
	 * The first step is constructing a URI object to retrieve the RTSP host information, port information, path etc...
	 * If the method is able to determine a host, then an attempt is made to connect to the RTSP source.
	 * </p>
	 * <p>
	 * If successful, the method returns true, else false
	 * </p>
	 * @param url -> URL string that points to the RTSP source
	 * @param timeout -> Connection timeout in milliseconds
	 * @return boolean value -> true=successful connection, false=connection not successfully established.
	 */
	public synchronized boolean doConnect(String url, int timeout)
	{
		boolean ret = false;
		this.rtspURL = url;
		rtspTargetURL = url; 
		userInfo = null;
		
		// Port 554 and path "/" are the defaults when the URL gives none; target is only logged.
		String target = "/";
		int port = 554;
		String hostname = null;

		try
		{
			URI u = new URI(url);
			hostname = u.getHost();
			if (u.getPort() > 0)
				port = u.getPort();
			if (u.getPath() != null)
				target = u.getPath();
			if (u.getQuery() != null)
				target += "?" + u.getQuery();
			if (u.getUserInfo() != null)
				userInfo = u.getUserInfo();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error("RTPSessionDescriptionDataProviderBasicRTSPWorker.doConnect: convert: " + e.toString());
		}

		if (rtspRemoveUserInfo && userInfo != null)
		{
			try
			{
				int posHost = url.indexOf("://");
				if (posHost >= 0)
				{
					posHost += 3;
					int p = url.indexOf("@", posHost);
					if (p >= 0)
					{
						rtspTargetURL = url.substring(0, posHost) + url.substring(p+1);
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error("RTPSessionDescriptionDataProviderBasicRTSPWorker.doConnect: Remove authentication info from URL ["+url+"]: " + e.toString());
			}
		}		

		if (hostname != null)
		{
			// The millisecond timeout is rounded to seconds with a minimum of 1: 1499 gives 1,
			// 1500 gives 2, and 200 rounds to 0 and is raised to 1.
			int timeoutS = (int) Math.round(timeout / 1000.0);
			if (timeoutS <= 0)
				timeoutS = 1;
			
			if (debugRTSPSession)
				logDebug("RTPSessionDescriptionDataProviderBasicRTSPWorker.doConnect: hostname:" + hostname + " port:" + port + " timeout:"+timeoutS+" rtspBindIpAddress:"+rtspBindIpAddress+" path:"+target);

			// With no hostname (unparsable URL or no host) nothing is connected and false is
			// returned; a null session from connect also gives false.
			session = ((VHost)appInstance.getVHost()).getMediaCasterConnection().connect(handler, hostname, port,timeoutS, rtspBindIpAddress);
			if (session != null)
			{
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * Starts the RTP session.
	 * <p>
	 * An outgoing RTSP "PLAY" message is created and sent to the RTSP source. The content base is used as the target if available, otherwise the RTSP target URL is used.
	 * </p>
	 * @param rtpSession -> com.lanteza.wms.rtp.model.RTPSession
	 */
	public synchronized void sessionStart(RTPSession rtpSession)
	{
		try
		{
			// PLAY needs a connected session and a built SDP; otherwise the call does nothing, and
			// rtpSession is not stored.
			if (session != null && session.isConnected() && sdpData != null)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info("RTPSessionDescriptionDataProviderBasicRTSPWorker.sessionStart: PLAY: " + rtspTargetURL);
				RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				req.setCommand("PLAY");
				if (sessionId != null)
					req.addHeader("Session", sessionId);

				if (rtspUseContentBase && contentBase != null)
				{					
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info("RTPSessionDescriptionDataProviderBasicRTSPWorker.processResponse: PLAY: " + contentBase);
					req.setTarget(contentBase);
				}
				else
				{
					req.setTarget(rtspTargetURL);
				}

				req.setCSeq(cseq);
				if (authenticationHeaderInfo != null)
					req.addHeader("Authorization", authenticationHeaderInfo.getResponse(req.getCommand(), req.getTarget()));
				// The range asks for playback from time zero with no end.
				req.addHeader("Range", "npt=0.000-");
				requests.put(cseq, req);
				cseq++;
				rtpBasicDataProvider.rtspMessageHook(req);
				if (debugRTSPSession)
					logDebug("RTPSessionDescriptionDataProviderBasicRTSPWorker.send: command:" + req.getCommand() + "\n" + req.toString());
				session.write(ByteBuffer.wrap(req.getMessage()));

				// Start receiving data
				this.rtpSession = rtpSession;
				
				// The channel map is built while this monitor is held, and onMessage decodes
				// interleaved data under the same monitor, so a PLAY reply or packet cannot be
				// decoded before the map exists.
				if (forceInterleaved)
				{
					interleavePortMap.clear();
					if (rtpSession != null)
					{
						RTPStream rtspStream = rtpSession.getRTSPStream();
						if (rtspStream != null)
						{
							for(String trackName : rtspStream.getTrackNames())
							{
								RTPTrack track = rtspStream.getTrack(trackName);
								if (track != null)
								{
									// Each track's RTP and RTCP in-port numbers are the channel
									// keys; negative numbers are skipped.
									if (track.getRTPInPortNum() >= 0)
										interleavePortMap.put(track.getRTPInPortNum(), new TrackHolder(track.getRTPMessageHandler()));
									if (track.getRTCPInPortNum() >= 0)
										interleavePortMap.put(track.getRTCPInPortNum(), new TrackHolder(track.getRTCPMessageHandler()));
								}
							}
							
						}
					}
				}				
			}
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error("RTPSessionDescriptionDataProviderBasicRTSPWorker.sessionStart: " + e.toString());
		}
	}

	/**
	 * This class represents a class that can track RTSP attributes such as:
	 * </br>TrackId, Client Port, Client CPort, SSRC, SSRCStr, Destination, Mode, isMulticast. 
	 */
	class RTSPTrack
	{
		/**
		 * trackId stays null for a media section that had no usable control line.
		 */
		public String trackId = null;
		public List<String> lines = new ArrayList<String>();
		public String transport = null;
		/**
		 * Getters parse transport once on first use; isParsed is set even when parsing fails, so a
		 * getter called before the SETUP reply fixes the SDP-derived values.
		 */
		private boolean isParsed = false;
		
		private int clientPort = 0;
		private int clientCPort = 0;
		
		private long ssrc = 0;
		private String ssrcStr = null;
		
		private String destination = null;
		private String mode = null;
		private boolean isMulticast = false;
		
		private int rtpTransportMode = RTPSessionDescriptionDataProviderBasicRTSPWorker.RTSPTRANSPORTMODE_UNKNOWN;
		
		private int ttl = -1;

		/**
		 * This is used as a helper method to split the transport string.
		 * <br> After it breaks apart the contents of the string, it sets various class level attributes such as: clientPort, clientCPort, etc..
		 */
		private void parseTransport()
		{
			try
		    {
				if (transport != null)
				{
					String items[] = transport.split("[;]");
					if (items.length > 0)
					{
						// The mode comes from the first item, such as "RTP/AVP/TCP"; when both
						// /UDP and /TCP appear there, TCP wins.
						String val = items[0].trim();
						if (val.indexOf("/UDP") >= 0)
							rtpTransportMode = RTPSessionDescriptionDataProviderBasicRTSPWorker.RTSPTRANSPORTMODE_UDP;
						if (val.indexOf("/TCP") >= 0)
							rtpTransportMode = RTPSessionDescriptionDataProviderBasicRTSPWorker.RTSPTRANSPORTMODE_TCP;
					}
					
					for(int i=0; i< items.length; i++)
					{
						String item = items[i].trim();
						// Items are matched by prefix; "=" separates key and value, with ":"
						// accepted instead.
						if (item.equalsIgnoreCase("multicast"))
						{
							isMulticast = true;
						}
						else if (item.startsWith("ssrc"))
						{
							// ssrc=EEF954F7
							int pos = item.indexOf("=");  
							if (pos < 0)
								pos = item.indexOf(":");  
							if (pos >= 0)
							{
								// The SSRC is kept as text and also as a number made from its hex
								// bytes; if decoding gives null, ssrc stays 0 and buildSDPData
								// writes no ssrc line.
								String tmp = item.substring(pos+1);
								ssrcStr = tmp;
								byte[] data = BufferUtils.decodeHexString(tmp);
								if (data != null)
									ssrc = BufferUtils.byteArrayToLong(data, 0, data.length);
							}
						}
						else if (item.startsWith("destination"))
						{
							int pos = item.indexOf("=");  
							if (pos < 0)
								pos = item.indexOf(":");  
							if (pos >= 0)
							{
								String tmp = item.substring(pos+1);
								destination = tmp;
							}
						}
						else if (item.startsWith("mode"))
						{
							// mode=PLAY
							int pos = item.indexOf("=");  
							if (pos < 0)
								pos = item.indexOf(":");  
							if (pos >= 0)
							{
								String tmp = item.substring(pos+1);
								mode = tmp;
							}
						}
						else if (item.startsWith("client_port"))
						{
							//client_port=53422-53423
							int pos = item.indexOf("=");  
							if (pos < 0)
								pos = item.indexOf(":");  
							if (pos >= 0)
							{
								// "client_port=53422-53423" sets clientPort 53422 and clientCPort
								// 53423; a value with no dash, or one that cannot be parsed,
								// leaves the earlier values.
								String tmp = item.substring(pos+1);
								int pos2 = tmp.indexOf("-");
								if (pos2 >= 0)
								{
									String val = tmp.substring(0, pos2);
									String cval = tmp.substring(pos2+1);
									
									try
									{
										clientPort = Integer.parseInt(val);
										clientCPort = Integer.parseInt(cval);
									}
									catch(Exception e)
									{
									}
								}
							}
						}
						
						else if (item.startsWith("interleaved"))
						{
							// The interleaved pair goes into the same port fields as client_port;
							// under UDP mode it is logged and ignored, which needs the mode item
							// to come first.
							if (rtpTransportMode == RTPSessionDescriptionDataProviderBasicRTSPWorker.RTSPTRANSPORTMODE_UDP)
							{
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn("RTSPTrack.parseTransport: RTSP response is malformed. The interleaved property is present yet transport is UDP: " + transport);
							}
							else
							{
								//interleaved=0-1
								int pos = item.indexOf("=");  
								if (pos < 0)
									pos = item.indexOf(":");  
								if (pos >= 0)
								{
									String tmp = item.substring(pos+1);
									pos = tmp.indexOf("-");
									if (pos >= 0)
									{
										String val = tmp.substring(0, pos);
										String cval = tmp.substring(pos+1);
										
										try
										{
											clientPort = Integer.parseInt(val);
											clientCPort = Integer.parseInt(cval);
										}
										catch(Exception e)
										{
										}
									}
								}
							}
						}
					}
				}
		    }
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error("RTSPTrack.parseTransport: " + e.toString());
			}
			isParsed = true;
		}
		
		/**
		 * Method used to retrieve the SSRC String value of the RTSPTrack
		 * @return the sSRCStr
		 */
		public String getSSRCStr() {
			return ssrcStr;
		}

		/**
		 * Method to retrieve the SSRC of the RTSPTrack
		 * @return long value representing the The SSRC number 
		 */
		public long getSSRC() {
			if (!isParsed)
				parseTransport();
			return ssrc;
		}

		/**
		 * Method to retrieve the ClientPort of the RTSPTrack
		 * @return int representing the client port 
		 */
		public int getClientPort() {
			if (!isParsed)
				parseTransport();
			return clientPort;
		}

		/**
		 * Method to retrieve the ClientCPort of the RTSPTrack
		 * @return int representing the client c port 
		 */
		public int getClientCPort() {
			if (!isParsed)
				parseTransport();
			return clientCPort;
		}

		/**
		 * Method to retrieve the destination of the RTSPTrack
		 * @return string representing the destination 
		 */
		public String getDestination() {
			if (!isParsed)
				parseTransport();
			return destination;
		}

		/**
		 * Method to retrieve the mode of the RTSPTrack
		 * @return string representing the mode 
		 */
		public String getMode() {
			if (!isParsed)
				parseTransport();
			return mode;
		}

		/**
		 * Method to determine if a RTSPTrack instance is multicast
		 * @return boolean value -> true(multicast), false (not multicast) 
		 */
		public boolean isMulticast() {
			if (!isParsed)
				parseTransport();
			return isMulticast;
		}
		
		/**
		 * Method to retrieve the TTL property of the RTSPTrack instance
		 * @return int value
		 */
		public int getTTL()
		{
			// The TTL comes only from the SDP c= lines and does not trigger transport parsing.
			return ttl;
		}
	}
	
	/**
	 * Interleaved packet waiting to be delivered to its message handler.
	 */
	class PendingInterleaveMessage
	{
		/**
		 * buffer, offset and len mark the packet inside a possibly larger array; handler is the
		 * one it goes to.
		 */
		byte[] buffer = null;
		int offset = 0;
		int len = 0;
		IRTPMessageHandler handler = null;
	}
	
	class TrackHolder
	{
		/**
		 * Set only until the channel's first packet, which gets one info log line.
		 */
		boolean firstMessage = true;
		IRTPMessageHandler handler = null;
		
		public TrackHolder(IRTPMessageHandler handler)
		{
			this.handler = handler;
		}
	}
}
