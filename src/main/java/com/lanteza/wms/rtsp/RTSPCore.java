/*
 * Handles the RTSP request methods for one connection. Each public handler calls the session's
 * matching on-hook, acts on the session's RTPStream and then adds an RTSPResponseMessage to
 * responseMessages. A per-request RTPRequestStatus collects the outcome: RTSPStatics.setStatus
 * records failures, and the response code and message are copied from it. createStream is shared
 * by DESCRIBE, ANNOUNCE and SETUP. It builds an RTPStream from the request URL, optionally from an
 * SDP body, registers it with the session and resolves the play alias. A stream made by DESCRIBE,
 * ANNOUNCE or SETUP is found again through the session by later SETUP, PLAY, PAUSE, RECORD and
 * TEARDOWN requests. Each handler catches and logs its own exceptions.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamPlayResult;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class RTSPCore
{
	/**
	 * Lower-case keys passed to requestMessage.getHeader. HEADER_CONTEXT supplies the URL that
	 * DESCRIBE turns into Content-Base and that SETUP stores on the track; HEADER_TRANSPORT
	 * supplies the client's transport offer for SETUP.
	 */
	public static final String HEADER_SESSION = "session";
	public static final String HEADER_CONTEXT = "context";
	public static final String HEADER_PUBLIC = "public";
	public static final String HEADER_USERAGENT = "user-agent";
	public static final String HEADER_TRANSPORT = "transport";

	/**
	 * Builds the session's stream for the given mode. When sdpBuffer is null the stream starts
	 * empty; otherwise its tracks come from the decoded SDP. If the alias does not resolve, the
	 * stream is still returned but status is 404 and the session is invalid. If anything throws,
	 * status becomes 500 and the return value is whatever had been assigned so far, possibly null.
	 * The responseMessages argument is not read here.
	 */
	private static RTPStream createStream(RTPRequestStatus status, RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages, int mode, String sdpBuffer)
	{
		RTPStream rtpStream = null;

		try
		{
			// Splits the request URL into the id, host, application, instance, stream name and
			// query string that are copied onto the stream below.
			RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(requestMessage, false);

			String urlId = rtpUrl.getUrlId();

			RTPContext rtpContext = requestMessage.getVHost().getRTPContext();

			// The SDP sent with ANNOUNCE is decoded into a stream with its tracks; DESCRIBE and
			// SETUP pass null and get a bare stream keyed by the URL id.
			if (sdpBuffer == null)
				rtpStream = new RTPStream(rtpContext, urlId);
			else
				rtpStream = RTPUtils.decodeStreamInfo(rtpContext, urlId, sdpBuffer);

			// The client's address becomes the stream's outgoing host.
			final String clientIP = requestMessage.getWMSSessionInfo().getIpAddress();

			rtpStream.setRTSP(true);
			rtpStream.setMode(mode);
			rtpStream.setOutHost(clientIP);
			// The stream is registered with the session before the name is resolved, so the
			// session holds it even when the alias lookup below fails.
			rtpSession.addRTSPStream(rtpStream);

			// A host decoded from the SDP is kept; only a stream without one takes the host from
			// the URL.
			if (rtpStream.getHost() == null)
				rtpStream.setHost(rtpUrl.getHost());

			rtpStream.setAppName(rtpUrl.getAppName());
			rtpStream.setAppInstanceName(rtpUrl.getAppInstanceName());
			String queryStr = rtpUrl.getQueryStr();
			String streamName = rtpUrl.getStreamName();
			String defaultStreamExt = "mp4";
			// The application instance may map the requested name to another name or reject it.
			// The cast is needed because internalResolvePlayAlias is called on the
			// ApplicationInstance class. A null result means the name is refused.
			String streamAlias = ((ApplicationInstance) rtpSession.getAppInstance()).internalResolvePlayAlias(streamName, rtpSession);
			if (streamAlias == null)
			{
				RTSPStatics.setStatus(status, 404);
				rtpSession.setSessionValid(false);
			}
			else
			{
				// Returns [name, extension]; defaultStreamExt is the extension handed in for names
				// that do not carry one.
				String[] streamNameAndExt = ModuleUtils.decodeStreamExtension(streamAlias, defaultStreamExt);
				streamName = streamNameAndExt[0];
				String streamExt = streamNameAndExt[1];

				rtpStream.setStreamName(streamName);
				rtpStream.setStreamNameLogging(streamName);
				rtpStream.setStreamExt(streamExt);
				rtpStream.setStreamQueryStr(queryStr);
				// Creates the underlying stream; failures are reported through status rather than
				// thrown.
				rtpStream.createStream(status);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn("RTSPCore.describe: " + ex.toString());
			ex.printStackTrace();
			RTSPStatics.setStatus(status, 500);
		}

		return rtpStream;
	}

	/**
	 * Answers DESCRIBE with the stream's SDP. The response may instead be deferred when a publish
	 * stream is not ready yet. Any failure invalidates and shuts down the session, and the
	 * response then carries the error code with no body.
	 */
	public static void describe(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();

			String sdpBuffer = null;
			Date date = null;
			boolean isDefer = false;
			boolean sessionRejected = false;
			String contentBase = null;

			IApplicationInstance appInstance = null;
			// A stream already held by the session is reused; only a session without one gets a
			// new play-mode stream.
			RTPStream rtpStream = rtpSession.getRTSPStream();
			// mode 1: play
			if (rtpStream == null)
				rtpStream = createStream(status, rtpSession, requestMessage, responseMessages, RTPStream.MODE_PLAY, null);

			if (rtpSession != null)
			{
				// The session hook may veto the request by marking the session invalid, which is
				// answered with 403.
				rtpSession.onDescribe(requestMessage, responseMessages);
				if (rtpSession.isSessionValid() == false)
				{
					RTSPStatics.setStatus(status, 403);
					sessionRejected = true;
				}
			}

			if (!sessionRejected)
			{
				List<String> streamNames = new ArrayList<String>();
				streamNames.add(rtpStream.getStreamName());
				// Locks repeater streams for the single stream name requested.
				rtpStream.lockRepeaterStreams(streamNames);

				appInstance = rtpStream.getAppInstance();
				// No application instance means the application named in the URL is not loaded, so
				// the request is refused with 403.
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn("Application folder ([install-location]/applications/" + rtpStream.getAppName() + ") is missing");
					RTSPStatics.setStatus(status, 403);
					rtpSession.setSessionValid(false);
				}
				else
				{
					if (rtpSession != null)
						rtpSession.setDescribe(true);

					// SDP is produced only when the publish stream is ready or this is the last
					// deferred attempt. Otherwise the request is flagged as deferred and no
					// response is queued, so it can be processed again later.
					if (requestMessage.isLastDefer() || rtpStream.isPublishStreamReady())
					{
						sdpBuffer = rtpStream.describe(rtpSession, status);

						if (sdpBuffer != null && rtpSession.isDebugRTSPSession())
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info("DESCRIBE:\n" + sdpBuffer);
					}
					else
						isDefer = true;
				}
			}

			// On any error the session is torn down, the connection is marked to close, and the
			// SDP is dropped so the error response has no body.
			if (status.isGood() == false)
			{
				rtpSession.setSessionValid(false);
				rtpSession.shutdown(status);
				responseMessages.setIsDidClose(true);
				sdpBuffer = null;
			}

			if (isDefer)
			{
				requestMessage.setDefer(true);
			}
			else
			{

				RTSPResponseMessage responseMessage = new RTSPResponseMessage();
				responseMessage.setResponseCode(status.getResponseCode());
				responseMessage.setResponseMessage(status.getResponseMessage());

				responseMessage.setCSeq(requestMessage.getCSeq());
				responseMessage.setHeader("Cache-Control", "no-cache");
				date = new Date();
				// Date and Expires carry the same timestamp, so together with Cache-Control the
				// SDP is not reused from a cache.
				String dateStr = FastDateFormat.getInstance("EEE, d MMM yyyy HH:mm:ss z", SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(date);
				responseMessage.setHeader("Date", dateStr);
				responseMessage.setHeader("Expires", dateStr);
				responseMessage.setHeader("Content-Type", "application/sdp");
				contentBase = requestMessage.getHeader(HEADER_CONTEXT);
				if (contentBase != null && contentBase.indexOf("://") >= 0)
				{
					contentBase = contentBase.trim();

					int qpos = contentBase.indexOf("?");
					if (qpos >= 0)
						contentBase = contentBase.substring(0, qpos);

					if (!contentBase.endsWith("/"))
						contentBase += "/";
				}
				else
					contentBase = null;
				if (contentBase != null)
					responseMessage.setHeader("Content-Base", contentBase);

				if (rtpSession != null)
					responseMessage.setSession(rtpSession.getSessionId());

				if (sdpBuffer != null)
				{
					try
					{
						// The SDP text is written as the response body using the platform default
						// charset; a write failure is logged and the response is still sent.
						responseMessage.getOutputStream().write(sdpBuffer.getBytes());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPCore.class).warn("RTSPCore.describe[2]: " + e.toString());
					}
				}

				responseMessages.addMessage(responseMessage);

				// An access-log entry with code 200 is written only for sessions still valid.
				// updateLoggingValues and clearLoggingValues bracket the call so the session's
				// values are present while it is logged.
				if (rtpSession.isSessionValid())
				{
					rtpSession.updateLoggingValues();
					WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, "rtsp", "describe", 200, rtpSession.getSessionId());
					rtpSession.clearLoggingValues();
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn("RTSPCore.describe: " + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Answers ANNOUNCE, in which a publisher sends an SDP describing the stream it will send. The
	 * stream is built in publish mode from that SDP, and rtpStream.announce prepares it. An error
	 * status shuts the session down and closes the connection.
	 */
	public static void announce(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			String sdpBuffer = null;
			RTPRequestStatus status = new RTPRequestStatus();
			boolean sessionRejected = false;

			if (rtpSession != null)
			{
				rtpSession.onAnnounce(requestMessage, responseMessages);
				if (rtpSession.isSessionValid() == false)
				{
					RTSPStatics.setStatus(status, 403);
					sessionRejected = true;
				}
			}

			// The label lets a failed stream creation break out and go straight to building the
			// error response.
			announceStream:
			if (!sessionRejected)
			{
				RTPContext rtpContext = requestMessage.getVHost().getRTPContext();
				// The request body is the SDP handed to createStream.
				sdpBuffer = requestMessage.getBodyAsString();
				if (sdpBuffer != null && rtpSession.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info("ANNOUNCE:\n" + sdpBuffer);
				// mode 2: record
				RTPStream rtpStream = createStream(status, rtpSession, requestMessage, responseMessages, RTPStream.MODE_PUBLISH, sdpBuffer);
				// An SDP that cannot be decoded gives no stream, and createStream has set the error.
				if (rtpStream == null)
					break announceStream;

				// Without a session, the stream is cached in the RTPContext. A later SETUP for the
				// same URL id picks it up with uncacheRTPStream.
				if (rtpSession == null)
					rtpContext.cacheRTPStream(rtpStream);
				else
					rtpSession.addRTSPStream(rtpStream);

				IApplicationInstance appInstance = rtpStream.getAppInstance();
				// Same missing-application check as in describe: 403 and an invalid session.
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn("Application folder ([install-location]/applications/" + rtpStream.getAppName() + ") is missing");
					RTSPStatics.setStatus(status, 403);
					rtpSession.setSessionValid(false);
				}
				else
				{
					if (rtpSession != null)
						rtpSession.setAnnounce(true);

					// Prepares the stream for incoming media; errors are reported through status.
					rtpStream.announce(status);

					if (rtpSession.isSessionValid())
					{
						rtpSession.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, "rtsp", "announce", 200, rtpSession.getSessionId());
						rtpSession.clearLoggingValues();
					}
				}
			}

			if (status.isGood() == false)
			{
				rtpSession.setSessionValid(false);
				rtpSession.shutdown(status);
				responseMessages.setIsDidClose(true);
			}

			// The ANNOUNCE response carries only the status, CSeq, no-cache and session id; there
			// is no body.
			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(status.getResponseCode());
			responseMessage.setResponseMessage(status.getResponseMessage());

			responseMessage.setCSeq(requestMessage.getCSeq());
			responseMessage.setHeader("Cache-Control", "no-cache");

			if (rtpSession != null)
				responseMessage.setSession(rtpSession.getSessionId());

			responseMessages.addMessage(responseMessage);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn("RTSPCore.announce: " + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Answers GET_PARAMETER with CSeq, no-cache and, when there is a session, the session id. No
	 * response code is set here, and the request body is not read. When the hook invalidates the
	 * session, the method returns before any response is built.
	 */
	public static void getParameter(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();

			if (rtpSession != null)
			{
				rtpSession.onGetParameter(requestMessage, responseMessages);
				if (rtpSession.isSessionValid() == false)
				{
					RTSPStatics.setStatus(status, 403);
					return;
				}
			}

			RTSPResponseMessage responseMessage = new RTSPResponseMessage();

			responseMessage.setCSeq(requestMessage.getCSeq());
			responseMessage.setHeader("Cache-Control", "no-cache");

			if (rtpSession != null)
				responseMessage.setSession(rtpSession.getSessionId());

			responseMessages.addMessage(responseMessage);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn("RTSPCore.getParameter: " + ex.toString());
			ex.printStackTrace();
		}
	}
	
	/**
	 * Same handling as getParameter, with the session's onSetParameter hook.
	 */
	public static void setParameter(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();

			if (rtpSession != null)
			{
				rtpSession.onSetParameter(requestMessage, responseMessages);
				if (rtpSession.isSessionValid() == false)
				{
					RTSPStatics.setStatus(status, 403);
					return;
				}
			}

			RTSPResponseMessage responseMessage = new RTSPResponseMessage();

			responseMessage.setCSeq(requestMessage.getCSeq());
			responseMessage.setHeader("Cache-Control", "no-cache");

			if (rtpSession != null)
				responseMessage.setSession(rtpSession.getSessionId());

			responseMessages.addMessage(responseMessage);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn("RTSPCore.setParameter: " + ex.toString());
			ex.printStackTrace();
		}
	}


	/**
	 * Answers OPTIONS with the methods and features this server advertises. The answer does not
	 * depend on any stream state.
	 */
	public static void options(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();

			if (rtpSession != null)
			{
				rtpSession.onOptions(requestMessage, responseMessages);
				if (rtpSession.isSessionValid() == false)
				{
					RTSPStatics.setStatus(status, 403);
					return;
				}
			}

			RTSPResponseMessage responseMessage = new RTSPResponseMessage();

			responseMessage.setCSeq(requestMessage.getCSeq());
			responseMessage.setHeader("Cache-Control", "no-cache");

			if (rtpSession != null)
				responseMessage.setSession(rtpSession.getSessionId());

			// Comma-separated list sent in the Public header; a client reads it to see which
			// requests it may send.
			String rtspMethods = "DESCRIBE, SETUP, TEARDOWN, PLAY, PAUSE, OPTIONS, ANNOUNCE, RECORD, GET_PARAMETER";
			responseMessage.setHeader("Public", rtspMethods);

			String rtspFeatures = "play.basic, con.persistent";
			responseMessage.setHeader("Supported", rtspFeatures);

			responseMessages.addMessage(responseMessage);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn("RTSPCore.announce: " + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Pauses the session's stream. A missing stream is only logged, and the response keeps
	 * whatever status it had. rtpSession is dereferenced when the response is built, so it must
	 * not be null.
	 */
	public static void pause(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			RTPStream rtpStream = null;
			RTPRequestStatus status = new RTPRequestStatus();
			IApplicationInstance appInstance = null;

			if (rtpSession != null)
			{
				rtpSession.onPause(requestMessage, responseMessages);
				if (rtpSession.isSessionValid() == false)
				{
					RTSPStatics.setStatus(status, 403);
				}
				else
				{
					rtpStream = rtpSession.getRTSPStream();
					if (rtpStream == null)
					{
						String context = requestMessage.getHeader(HEADER_CONTEXT);
						WMSLoggerFactory.getLogger(RTSPCore.class).warn("RTSPCore.setup: stream missing: " + context);
					}
					else
					{
						appInstance = rtpStream.getAppInstance();

						// Errors are reported through status, which becomes the response code
						// below.
						rtpStream.pause(status);
					}
				}
			}

			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(status.getResponseCode());
			responseMessage.setResponseMessage(status.getResponseMessage());

			responseMessage.setCSeq(requestMessage.getCSeq());
			responseMessage.setHeader("Cache-Control", "no-cache");
			responseMessage.setSession(rtpSession.getSessionId());
			responseMessages.addMessage(responseMessage);

			// appInstance stays null when there was no stream, and that null is what the access
			// logger is handed.
			if (rtpSession.isSessionValid())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, "rtsp", "pause", 200, rtpSession.getSessionId());
				rtpSession.clearLoggingValues();
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn("RTSPCore.play: " + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Starts delivery of the session's stream over the tracks set up earlier. It applies an
	 * optional Range header and answers with the range actually chosen and the RTP-Info from the
	 * stream. A missing stream is logged and answered with the current status. rtpSession must not
	 * be null because the response dereferences it.
	 */
	public static void play(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			RTPStream rtpStream = null;
			RTPStreamPlayResult rtpStreamPlayResult = null;
			RTPRequestStatus status = new RTPRequestStatus();
			IApplicationInstance appInstance = null;
			// -1.0 marks a range bound as absent; the checks on the Range response header below
			// rely on that marker.
			double rangeStart = -1.0;
			double rangeStop = -1.0;

			if (rtpSession != null)
			{
				rtpSession.onPlay(requestMessage, responseMessages);
				if (rtpSession.isSessionValid() == false)
				{
					RTSPStatics.setStatus(status, 403);
				}
				else
				{
					rtpStream = rtpSession.getRTSPStream();
					if (rtpStream == null)
					{
						String context = requestMessage.getHeader(HEADER_CONTEXT);
						WMSLoggerFactory.getLogger(RTSPCore.class).warn("RTSPCore.setup: stream missing: " + context);
					}
					else
					{
						String rangeStr = requestMessage.getHeader("range");

						if (rangeStr != null)
						{
							// An open-ended range is closed with the stream's duration. For
							// example, a decoded [10.0, -1.0] on a 60.0 stream becomes 10.0 to
							// 60.0 before it is passed to play.
							double[] range = RTPUtils.decodeRangeHeader(rangeStr);
							rangeStart = range[0];
							rangeStop = range[1];
							if (rangeStop < 0)
								rangeStop = rtpStream.getDuration();
						}

						rtpStreamPlayResult = rtpStream.play(status, rangeStart, rangeStop);
						// The stream may adjust the requested range, so the response reports the
						// values play returned rather than the ones asked for.
						rangeStart = rtpStreamPlayResult.getRangeStart();
						rangeStop = rtpStreamPlayResult.getRangeStop();

						// Ties the stream to the connection's WMS session once playback starts.
						rtpStream.attachToWMSSession(requestMessage.getWMSSessionInfo());

						appInstance = rtpStream.getAppInstance();
					}
				}
			}

			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(status.getResponseCode());
			responseMessage.setResponseMessage(status.getResponseMessage());

			responseMessage.setCSeq(requestMessage.getCSeq());
			responseMessage.setHeader("Cache-Control", "no-cache");
			responseMessage.setSession(rtpSession.getSessionId());

			if (rtpStream != null)
			{
				// Live streams always report "npt=now-". Otherwise a start of 10.0 and a stop of
				// 60.0 give "npt=10.0-60.0", a start alone gives "npt=10.0-", and a negative start
				// sends no Range header.
				if (rtpStream.isLive())
				{
					responseMessage.setHeader("Range", "npt=now-");
				}
				else
				{
					if (rangeStart >= 0.0 && rangeStop >= 0.0)
						responseMessage.setHeader("Range", "npt=" + rangeStart + "-" + rangeStop);
					else if (rangeStart >= 0.0)
						responseMessage.setHeader("Range", "npt=" + rangeStart + "-");
				}
			}

			// RTP-Info is sent only when the play result provides one.
			if (rtpStreamPlayResult != null && rtpStreamPlayResult.getRTPInfo() != null)
			{
				responseMessage.setHeader("RTP-Info", rtpStreamPlayResult.getRTPInfo());
			}

			responseMessages.addMessage(responseMessage);

			if (rtpSession.isSessionValid())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, "rtsp", "play", 200, rtpSession.getSessionId());
				rtpSession.clearLoggingValues();
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn("RTSPCore.play: " + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Mirror of play for publishers: it starts recording on the session's stream, handles Range
	 * the same way and logs the event as "publish". rtpSession must not be null.
	 */
	public static void record(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			RTPStream rtpStream = null;
			RTPStreamPlayResult rtpStreamRecordResult = null;
			RTPRequestStatus status = new RTPRequestStatus();
			IApplicationInstance appInstance = null;
			double rangeStart = -1.0;
			double rangeStop = -1.0;

			if (rtpSession != null)
			{
				rtpSession.onRecord(requestMessage, responseMessages);
				if (rtpSession.isSessionValid() == false)
				{
					RTSPStatics.setStatus(status, 403);
				}
				else
				{
					rtpStream = rtpSession.getRTSPStream();
					if (rtpStream == null)
					{
						String context = requestMessage.getHeader(HEADER_CONTEXT);
						WMSLoggerFactory.getLogger(RTSPCore.class).warn("RTSPCore.setup: stream missing: " + context);
					}
					else
					{
						String rangeStr = requestMessage.getHeader("range");
						if (rangeStr != null)
						{
							double[] range = RTPUtils.decodeRangeHeader(rangeStr);
							rangeStart = range[0];
							rangeStop = range[1];
							// As in play, a negative decoded stop is replaced by the stream's
							// duration before recording starts.
							if (rangeStop < 0)
								rangeStop = rtpStream.getDuration();
						}
						rtpStreamRecordResult = rtpStream.record(status, rangeStart, rangeStop);
						rangeStart = rtpStreamRecordResult.getRangeStart();
						rangeStop = rtpStreamRecordResult.getRangeStop();
						rtpStream.attachToWMSSession(requestMessage.getWMSSessionInfo());
						appInstance = rtpStream.getAppInstance();
					}
				}
			}

			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(status.getResponseCode());
			responseMessage.setResponseMessage(status.getResponseMessage());

			responseMessage.setCSeq(requestMessage.getCSeq());
			responseMessage.setHeader("Cache-Control", "no-cache");
			responseMessage.setSession(rtpSession.getSessionId());

			if (rtpStream != null)
			{
				if (rtpStream.isLive())
				{
					responseMessage.setHeader("Range", "npt=now-");
				}
				else
				{
					if (rangeStart >= 0.0 && rangeStop >= 0.0)
						responseMessage.setHeader("Range", "npt=" + rangeStart + "-" + rangeStop);
					else if (rangeStart >= 0.0)
						responseMessage.setHeader("Range", "npt=" + rangeStart + "-");
				}
			}

			if (rtpStreamRecordResult != null && rtpStreamRecordResult.getRTPInfo() != null)
				responseMessage.setHeader("RTP-Info", rtpStreamRecordResult.getRTPInfo());

			responseMessages.addMessage(responseMessage);

			if (rtpSession.isSessionValid())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, "rtsp", "publish", 200, rtpSession.getSessionId());
				rtpSession.clearLoggingValues();
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn("RTSPCore.record: " + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Same handling as getParameter, with the session's onRedirect hook; this handler sets no
	 * location or other redirect header.
	 */
	public static void redirect(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();

			if (rtpSession != null)
			{
				rtpSession.onRedirect(requestMessage, responseMessages);

				if (rtpSession.isSessionValid() == false)
				{
					RTSPStatics.setStatus(status, 403);
					return;
				}
			}

			RTSPResponseMessage responseMessage = new RTSPResponseMessage();

			responseMessage.setCSeq(requestMessage.getCSeq());
			responseMessage.setHeader("Cache-Control", "no-cache");

			if (rtpSession != null)
				responseMessage.setSession(rtpSession.getSessionId());

			responseMessages.addMessage(responseMessage);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn("RTSPCore.redirect: " + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Binds one track of the stream to the client's transport. The stream comes from the session,
	 * then from the RTPContext cache left by a session-less ANNOUNCE, and finally a new stream is
	 * created. Track choice depends on the track id. Without a track id the stream switches to
	 * MPEG-TS output and playback starts immediately. On success the response echoes the track's
	 * transport string; on failure the session is shut down.
	 */
	public static void setup(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();
			boolean triggerPlay = false;

			String transportStr = null;

			if (rtpSession != null)
			{
				rtpSession.onSetup(requestMessage, responseMessages);
				if (rtpSession.isSessionValid() == false)
				{
					RTSPStatics.setStatus(status, 403);
				}
				else
				{
					RTPStream rtpStream = rtpSession.getRTSPStream();
					RTPTrack rtpTrack = null;

					transportStr = requestMessage.getHeader(HEADER_TRANSPORT);

					// A SETUP without a Transport header is only logged; status stays as it was.
					if (transportStr == null)
					{
						WMSLoggerFactory.getLogger(RTSPCore.class).warn("RTSPCore.setup: transport missing");
					}
					else
					{
						String context = requestMessage.getHeader(HEADER_CONTEXT);

						if (rtpStream == null)
						{
							RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(requestMessage, true);

							String urlId = rtpUrl.getUrlId();

							RTPContext rtpContext = requestMessage.getVHost().getRTPContext();
							// Removes the stream from the cache as it is taken, so each cached
							// stream is claimed only once.
							rtpStream = rtpContext.uncacheRTPStream(urlId);
							if (rtpStream == null)
								rtpStream = createStream(status, rtpSession, requestMessage, responseMessages, RTPStream.MODE_SETUP, null);
							if (rtpStream != null)
								rtpSession.addRTSPStream(rtpStream);
						}

						if (rtpStream == null)
						{
							WMSLoggerFactory.getLogger(RTSPCore.class).warn("RTSPCore.setup: stream missing: " + context);
						}
						else
						{
							String bestTransport = rtpStream.transportFindBestMatch(transportStr);

							String trackId = null;

							// A track id is only honoured after ANNOUNCE or DESCRIBE, since only
							// then does the client know the track names.
							if (rtpSession.isAnnounceOrDescribe())
								trackId = requestMessage.getTrackId();

							// With no track id the whole stream is sent as one MPEG-TS track, and
							// triggerPlay makes this SETUP also start playback.
							if (trackId == null)
							{
								rtpStream.setMPEGTSOut(true);
								rtpStream.switchSetupToMPEGTS();
								rtpTrack = rtpStream.getStreamTrack();
								triggerPlay = true;
							}
							else if (trackId.equals(rtpStream.getStreamName()))
							{
								rtpTrack = rtpStream.getStreamTrack();
								if (rtpTrack == null && rtpStream.isMPEGTSOut() == false)
								{
									rtpStream.setMPEGTSOut(true);
									rtpStream.switchSetupToMPEGTS();
									rtpTrack = rtpStream.getStreamTrack();
								}
							}
							else
							{
								// Exact lookup first, then the looser sloppyGetTrack lookup for
								// ids that do not match exactly.
								rtpTrack = rtpStream.getTrack(trackId);
								if (rtpTrack == null)
								{
									rtpTrack = rtpStream.sloppyGetTrack(trackId);
								}
							}

							// Last fallback: the MPEG-TS transport track, if the stream has one.
							if (rtpTrack == null)
							{
								rtpTrack = rtpStream.getTrack("mpegts-transport");
							}

							if (rtpTrack == null)
							{
								WMSLoggerFactory.getLogger(RTSPCore.class).warn("RTSPCore.setup: track missing: " + trackId);
							}
							else
							{
								// A stream taken from the cache, or one whose creation has not
								// happened yet, is created here before its track is set up.
								if (rtpStream.streamExists() == false)
									rtpStream.createStream(status);

								// Ports from any earlier setup of this track are cleared before
								// the new transport is negotiated.
								rtpTrack.clearPorts();
								rtpTrack.setRTSPSetupURL(context);
								rtpTrack.setup(status, transportStr);
								// On success the client's offer is replaced by the track's answer,
								// which becomes the Transport response header.
								if (status.isGood())
									transportStr = rtpTrack.getTransportStr(transportStr);

								// mode 2: record, otherwise play
								if (rtpStream.getMode() != RTPStream.MODE_PUBLISH)
									rtpTrack.play(status, false);
								else
									rtpTrack.record(status, false);

								// Only for the MPEG-TS case above: the stream starts at once and
								// is attached to the WMS session, just as play does.
								if (triggerPlay)
								{
									rtpStream.play(status);
									rtpStream.attachToWMSSession(requestMessage.getWMSSessionInfo());
								}
							}
						}
					}
				}
			}

			// Any failure tears the session down and marks the connection to close before the
			// error response is built.
			if (status.isGood() == false)
			{
				rtpSession.setSessionValid(false);
				rtpSession.shutdown(status);
				responseMessages.setIsDidClose(true);
			}

			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(status.getResponseCode());
			responseMessage.setResponseMessage(status.getResponseMessage());

			responseMessage.setCSeq(requestMessage.getCSeq());
			responseMessage.setHeader("Cache-Control", "no-cache");

			responseMessage.setSession(rtpSession.getSessionId());

			// Transport, Date and Expires are sent only on success; an error response carries only
			// the status, CSeq and session.
			if (status.isGood())
			{
				Date date = new Date();
				responseMessage.setHeader("Transport", transportStr);
				String dateStr = FastDateFormat.getInstance("EEE, d MMM yyyy HH:mm:ss z", SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(date);
				responseMessage.setHeader("Date", dateStr);
				responseMessage.setHeader("Expires", dateStr);
			}

			responseMessages.addMessage(responseMessage);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn("RTSPCore.setup: " + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Ends the session. It calls the hook, detaches the stream from the WMS session, shuts the
	 * session down and marks the connection to close. The session is not checked for validity
	 * here, and the response code is whatever status is left after shutdown.
	 */
	public static void teardown(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			if (rtpSession != null)
			{
				rtpSession.onTeardown(requestMessage, responseMessages);
			}

			RTPRequestStatus status = new RTPRequestStatus();

			RTPStream rtpStream = rtpSession == null ? null : rtpSession.getRTSPStream();
			if (rtpStream != null)
			{
				rtpStream.detachFromWMSSession(requestMessage.getWMSSessionInfo());
			}

			if (rtpSession != null)
			{
				rtpSession.shutdown(status);
			}

			responseMessages.setIsDidClose(true);

			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(status.getResponseCode());
			responseMessage.setResponseMessage(status.getResponseMessage());

			responseMessage.setCSeq(requestMessage.getCSeq());
			responseMessage.setHeader("Cache-Control", "no-cache");

			if (rtpSession != null)
				responseMessage.setSession(rtpSession.getSessionId());

			responseMessages.addMessage(responseMessage);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn("RTSPCore.teardown: " + ex.toString());
			ex.printStackTrace();
		}
	}

}
