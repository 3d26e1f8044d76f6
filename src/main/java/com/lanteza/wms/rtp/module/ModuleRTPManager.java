/*
 * Creates and destroys RTP publishing sessions at the request of clients, each under a session
 * name the client chooses. setupRTPChannel replaces any session with the same name, then
 * addRTPSession builds the new one from the request's url, sdp and per-track settings.
 * addRTPSession writes its results (sessionId, track ports, response code and message) into the
 * request object, which sendResult returns to the client. Two maps link each name to its server
 * session id and to the owning client id. teardownRTPChannel, onDisconnect and onAppStop end
 * sessions through killRTPSession. Map access is guarded by rtpLock, while the SAP listener thread
 * is started and stopped separately.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleRTPManager extends ModuleBase implements IModuleOnApp
{
	private IApplicationInstance appInstance = null;
	private RTPSAPListener sapListener = null;
	private Map<String, String> rtpSessionNameToSessionId = new HashMap<String, String>();
	private Map<String, Integer> rtpSessionNameToClientId = new HashMap<String, Integer>();
	/**
	 * Monitor guarding both maps. Java monitors are reentrant, so setupRTPChannel can hold it
	 * while addRTPSession and killRTPSession take it again.
	 */
	Object rtpLock = new Object();
	
    public ModuleRTPManager()
    {
    	
    }

    public void onAppStart(IApplicationInstance appInstance)
    {
        getLogger().info("ModuleRTPManager.onAppStart");
        this.appInstance = appInstance;
    }

    public void onAppStop(IApplicationInstance appInstance)
    {
    	getLogger().info("ModuleRTPManager.onAppStop");
    	if (sapListener != null)
    		sapListener.quit();
    	sapListener = null;
    	
	    // Each name is killed individually so its RTP session is shut down; the final clear
	    // empties the id map.
	    synchronized(rtpLock)
	    {
		    // iterate over a copy since killRTPSession removes entries from the map
		    for(String sessionName: new ArrayList<String>(rtpSessionNameToSessionId.keySet()))
				killRTPSession(sessionName);
		    rtpSessionNameToSessionId.clear();
	    }

    }
    
	/**
	 * Starts one daemon listener thread; a second call only logs. The null check is not done under
	 * rtpLock.
	 */
	public void startSAPListener(IClient client, RequestFunction function, AMFDataList params)
    {
		if (sapListener == null)
		{
			sapListener = new RTPSAPListener();
			sapListener.setDaemon(true);
			sapListener.start();
		}
		else
		{
			getLogger().info("ModuleRTPManager.startMulticast: SAPListener already running.");
		}
    }
    
	public void stopSAPListener(IClient client, RequestFunction function, AMFDataList params)
    {
    	if (sapListener != null)
    		sapListener.quit();
    	sapListener = null;
    }

    public void onDisconnect(IClient client)
    {
	    synchronized(rtpLock)
	    {
	    	Integer clientId = Integer.valueOf(client.getClientId());
	    	// every session of the client, whatever its name
	    	for(String sessionName: new ArrayList<String>(rtpSessionNameToClientId.keySet()))
	    		if (clientId.equals(rtpSessionNameToClientId.get(sessionName)))
	    			killRTPSession(sessionName);
	    }
    }
    
    private void killRTPSession(String sessionName)
    {
		WMSLogger logger = getLogger();
		
	    synchronized(rtpLock)
	    {
			try
			{
				// Both map entries are removed before any lookup, so the name is released even
				// when its id is unknown or the session is already gone.
				String sessionId = rtpSessionNameToSessionId.remove(sessionName);
				rtpSessionNameToClientId.remove(sessionName);
				if (sessionId == null)
				{
					logger.warn("killRTPSession: sessionId not found: sessionName:"+sessionName);
					return;
				}
				// Relies on appInstance stored by onAppStart, so sessions can only be killed after
				// the application has started.
				RTPSessions sessions = appInstance.getVHost().getRTPContext().getSessions();
				RTPRequestStatus recStatus = new RTPRequestStatus();			
				RTPSession session = sessions.getSession(sessionId);
				// Listeners are notified before the session is removed from the registry and shut
				// down.
				if (session != null)
					sessions.notifySessionDestroy(session.getAppInstance(), session);
	
				sessions.removeSession(sessionId);
		        if (session==null)
		        {
	                logger.warn("killRTPSession: Session not found: sessionName:"+sessionName+" sessionId:"+sessionId);
		            return;
		        }
				logger.info("killRTPSession: Shutdown: sessionName:"+sessionName+" sessionId:"+sessionId);
				// The outcome written to recStatus is not reported anywhere.
				session.shutdown(recStatus);
			}
			catch (Exception e)
			{
				logger.error("ModuleRTPManager.killRTPSession: "+e.toString());
		        e.printStackTrace();
		    }
		}
    }

    private void addRTPSession(IClient client, String sessionName, AMFDataObj request)
    {
		WMSLogger logger = getLogger();
		
	    synchronized(rtpLock)
	    {
			try
			{
				RTPContext rtpContext = client.getVHost().getRTPContext();
		        RTPSessions rtpSessions = rtpContext.getSessions();
		        String sessionId = rtpSessions.getNextSessionId();
				RTPSession newSession = new RTPSession(sessionId);
				// The session is registered and its id is put into the request before any setup
				// that can throw.
				rtpSessions.addSession(newSession);
				request.put("sessionId", sessionId);
				
				// save info so we can kill sessions based on client requests, also when the setup
				// below fails
				Integer clientId = Integer.valueOf(client.getClientId());
				// The names are recorded early so the catch block below can still find the session
				// and kill it.
				rtpSessionNameToSessionId.put(sessionName, sessionId);
				rtpSessionNameToClientId.put(sessionName, clientId);
	
	    		String urlString = request.getString("url");
	    		RTPUrl rtpUrl = new RTPUrl(urlString);
	            RTPStream rtpStream = RTPUtils.decodeStreamInfo(rtpContext, rtpUrl.getUrlId(), request.getString("sdp"));
	            rtpStream.setMode(RTPStream.MODE_PUBLISH);
	            newSession.addRTSPStream(rtpStream);
	            
	            // A host from the SDP takes precedence; the URL host is used only when the SDP
	            // gave none.
	            if (rtpStream.getHost() == null)
	            {
	            	rtpStream.setHost(rtpUrl.getHost());
	            }
	            
	            rtpStream.setAppName(rtpUrl.getAppName());
	            rtpStream.setAppInstanceName(rtpUrl.getAppInstanceName());
	            String streamQueryStr = rtpUrl.getQueryStr();
	            // Element 0 is the stream name and element 1 is its extension, with "mp4" passed
	            // to the decoder.
	            String[] streamExt = ModuleUtils.decodeStreamExtension(rtpUrl.getStreamName(), "mp4");
	        	String streamName = streamExt[0];
	        	String streamExtension = streamExt[1];
	        	rtpStream.setStreamName(streamName);
	            rtpStream.setStreamNameLogging(streamName);
	            rtpStream.setStreamExt(streamExtension);
	            rtpStream.setStreamQueryStr(streamQueryStr);

				rtpSessions.notifySessionCreate(client.getAppInstance(), newSession);
				RTPRequestStatus recStatus = new RTPRequestStatus();
				rtpStream.announce(recStatus);
				
				// set resyncAudioVideoOnSR if requested
				if (request.containsKey("resyncAudioVideoOnSR"))
				{
					// Boolean.parseBoolean yields true only for "true" in any letter case; any
					// other value turns the option off.
					boolean isResyncAudioVideoOnSR = Boolean.parseBoolean(request.getString("resyncAudioVideoOnSR"));
					rtpStream.setResyncAudioVideoOnSR(isResyncAudioVideoOnSR);
				}
				
				if (request.containsKey("tracks"))
				{
					// Keys are track names. A key with no matching track in the stream is skipped.
					AMFDataMixedArray tracks = (AMFDataMixedArray)request.get("tracks");
					List<String> keys = tracks.getKeys();
					for(String key: keys)
					{
						AMFDataObj trackReq = tracks.getObject(key);
						RTPTrack track = rtpStream.getTrack(key);
						if (track == null)
							continue;
						
				        // The stream is created lazily on the first track that matches.
				        if (!rtpStream.streamExists())
				            rtpStream.createStream(recStatus);
	
						String transport = null;
	
						if (trackReq.containsKey("samplesPerFrame"))
							track.setSamplesPerFrame(Integer.parseInt(trackReq.getString("samplesPerFrame")));
	
						if (trackReq.containsKey("waitForFirstEnd"))
							track.setWaitForFirstEnd(Boolean.parseBoolean(trackReq.getString("waitForFirstEnd")));

						// An explicit transport string is passed to setup as is; otherwise the
						// track gets UDP ports from the context.
						if (trackReq.containsKey("transport"))
							transport = trackReq.getString("transport");
						else
						{
							int port = -1;
							if (trackReq.containsKey("port"))
								port = trackReq.getInt("port");
							
							// A requested port such as 5000 is tried first. A negative result, or
							// no port in the request, falls back to any free pair. RTCP always
							// uses the next port, for example 5001.
							if (port >= 0)
								port = rtpContext.acquireUDPPortPair(port);
							if (port < 0)
								port = rtpContext.acquireUDPPortPair();
							track.setRTPInPortNum(port);
							track.setRTCPInPortNum(port+1);
						}
	
						track.setup(recStatus, transport);
						track.play(recStatus, false);
						// Ports are written back even when a transport string was given, so the
						// client sees what the track ended up with.
						trackReq.put("rtpPort", track.getRTPInPortNum());
						trackReq.put("rtcpPort", track.getRTCPInPortNum());
					}
				}
	
	            // Recording starts only after every track is set up. The status left in recStatus
	            // becomes the reply.
	            rtpStream.record(recStatus);
				request.put("responseCode", recStatus.getResponseCode());
				request.put("responseMessage", recStatus.getResponseMessage());
				logger.info("addRTPSession: Setup: sessionName:"+sessionName+" sessionId:"+sessionId);
	        }
			catch (Exception e)
			{
				logger.error("ModuleRTPManager.addRTPSession: "+e.toString());
		        e.printStackTrace();
		        // Any exception tears down the partly built session through the names saved above
		        // and replaces the reply with code 500 and the exception text.
		        killRTPSession(sessionName);
		        request.put("responseCode", 500);
		        request.put("responseMessage", e.toString());
		    }
		}
    }
    
	public void setupRTPChannel(IClient client, RequestFunction function, AMFDataList params)
    {
		// Parameter 3 is the session name and parameter 4 is the request object, which also
		// carries the reply.
		String sessionName = params.getString(3);
		AMFDataObj request = params.getObject(4);
    	
	    synchronized(rtpLock)
	    {
	    	if (rtpSessionNameToSessionId.containsKey(sessionName))
	    		killRTPSession(sessionName);
	    	
	    	addRTPSession(client, sessionName, request);
	    	   	
	    }
		
		// Sent after the lock is released, so a setup always gets a reply, even when it failed.
		sendResult(client, params, request);
    }
    
	public void teardownRTPChannel(IClient client, RequestFunction function, AMFDataList params)
    {
		String sessionName = params.getString(3);
    	
	    synchronized(rtpLock)
	    {
	    	// An unknown name is ignored, and no result is sent back for a teardown.
	    	if (rtpSessionNameToSessionId.containsKey(sessionName))
				killRTPSession(sessionName);
		}
    }
}
