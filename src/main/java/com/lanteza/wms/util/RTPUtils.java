/*
 * Static helpers for RTP and RTSP streaming. They rewrite SDP text so each media section points at
 * an RTP destination, read npt Range headers, and start or stop a server-side RTP pull that plays
 * a named stream out over UDP to that destination. They also parse an SDP description into an
 * RTPStream with its RTPTrack objects, load de-packetizer definitions from an XML config into the
 * RTPContext, and build H.264 decoder configuration records. startRTPPull registers an
 * RTPIdleHandler with the vhost's idle workers and stores it on the RTPSession, and stopRTPPull
 * unregisters that handler before shutting the session down. formatH264CodecConfigPacket wraps the
 * record that formatH264CodecConfig returns, and loadConfigFile parses the XML document before
 * handing its root element to loadDePacketizers.
 */
package com.lanteza.wms.util;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPIdleHandler;
import com.lanteza.wms.rtp.model.RTPPushPublishSession;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds only static methods and no fields, so every call works on the objects passed in or on what
 * it reaches through them, such as the vhost's RTP context.
 */
public class RTPUtils
{
    
    /**
     * Returns the SDP with every c= line removed, each m= line given the destination port, and a
     * new c= line placed straight after each m= line. If sdp is null, or if anything throws, the
     * input is returned unchanged. Lines are split on CRLF only, and blank lines are dropped from
     * the output.
     */
    public static String updateSDPDestination(RTPDestination rtpDestination, String sdp)
    {
        String outSDP = sdp;

        try
        {
            if (sdp != null)
            {
		    	String[] sdpLines = sdp.split("\r\n");
		    	StringBuffer sb = new StringBuffer();
		
		    	// A single-port (stream) destination sends every non-audio media section to the
		    	// stream port, while audio sections always use the audio port.
		    	int videoPort = rtpDestination.isStream()?rtpDestination.getStreamPort():rtpDestination.getVideoPort();
		    	int audioPort = rtpDestination.getAudioPort();
		    	boolean isMulticast = rtpDestination.isMulticast();
		    	String newC = null;
		        for (int i = 0; i < sdpLines.length; i++)
		        {
		            String sdpLine = sdpLines[i].trim();
		            if (sdpLine.length() > 0)
		            {
		                boolean keepLine = true;
		                // drop existing c= lines; rewrite the port of each m= line
		                if (sdpLine.startsWith("c="))
			            {
			            	keepLine = false;
			            }
		                else if (sdpLine.startsWith("m="))
		                {
		                	int port=-1;

		                	boolean isAudio = sdpLine.startsWith("m=audio");
		                	if (isAudio)
		                		port = audioPort;
		                	else
		                		port = videoPort;
		
		                	// Only the first " 0 " is replaced, so the port must be 0 in the
		                	// input; for example "m=video 0 RTP/AVP 96" with video port 5000
		                	// becomes "m=video 5000 RTP/AVP 96". An m= line that already carries
		                	// another port keeps it.
		                	int startPos = sdpLine.indexOf(" 0 ");
		                	if (startPos >= 0)
		                	{
		                		sdpLine = sdpLine.substring(0,startPos)+" "+port+" "+sdpLine.substring(startPos+3);
			            	}
		
		                	if (isAudio)
		            		{
			                	// Multicast appends "/TTL", so a TTL of 16 gives "c=IN <hostType>
			                	// <audioHost>/16".
			                	newC = "c="+ "IN" + " " + rtpDestination.getHostType() + " " + rtpDestination.getAudioHost();
			                	if (isMulticast)
			                		newC += "/"+rtpDestination.getTTL();
		            		}
		                	else
		            		{
			                	newC = "c="+ "IN" + " " + rtpDestination.getHostType() + " " + rtpDestination.getVideoHost();
				                if (isMulticast)
				                	newC += "/"+rtpDestination.getTTL();
		            		}
		                } 
		
		                if (keepLine)
		                {
		                	sb.append(sdpLine+"\r\n");
		                	
		                	// follow each m= line with its new c= line
		                	if (newC != null)
		                	{
		                		sb.append(newC+"\r\n");
		                		// Reset so the c= line is written once, after the m= line that
		                		// produced it and not after later attribute lines.
		                		newC=null;
		                	}
		                }
		            }
		        }
		        
		        outSDP = sb.toString();
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTPUtils.class).error("RTPUtils.injectSDPDataWithRTPDestination: " + e.toString());
        }

        return outSDP;
    }

	/**
	 * Returns {start, end} in seconds, and -1 marks a value that is missing or could not be
	 * parsed. For example "npt=10.5-20" gives {10.5, 20.0}, "npt=5-" gives {5.0, -1}, and
	 * "npt=now-" gives {-1, -1}. Any format other than npt is logged and returns {-1, -1}.
	 */
	public static double[] decodeRangeHeader(String rangeHeader)
	{
		double[] range = new double[2];
		range[0] = -1;
		range[1] = -1;
		if (rangeHeader != null)
		{
			if (rangeHeader.startsWith("npt"))
			{
				// Cuts a fixed four characters, the "npt" prefix plus the separator after it,
				// before the value is split at the dash.
				rangeHeader = rangeHeader.substring(4).trim();
				
				int dashPos = rangeHeader.indexOf("-");
				
				String startStr = rangeHeader;
				String endStr = null;
				if (dashPos >= 0)
				{
					endStr = rangeHeader.substring(dashPos+1).trim();
					startStr = rangeHeader.substring(0, dashPos).trim();
					if (endStr.length() <= 0)
						endStr = null;
				}

				// A "now" start leaves both values at -1, even when an end time is present.
				if (!startStr.startsWith("now"))
				{
					try {range[0] = Double.parseDouble(startStr);}
					catch (Exception e) {}
					if (endStr != null)
					{
						try {range[1] = Double.parseDouble(endStr);}
						catch (Exception e) {}
					}
				}
			}
			else
				WMSLoggerFactory.getLogger(RTPUtils.class).warn("RTPUtils.decodeRangeHeader: Range format not supported: "+rangeHeader);	
		}
		return range;
	}

	/**
	 * Shuts down the session behind a push-publish session that startRTPPull created. Nothing
	 * happens unless that RTPSession and its application instance are both set. The idle handler
	 * is unregistered first so the idle workers stop servicing the session before it is torn down.
	 * Exceptions are logged and not rethrown.
	 */
	public static void stopRTPPull(RTPPushPublishSession rtpPushPublishSession)
	{
		try
		{	
			RTPSession rtpSession = rtpPushPublishSession.getRTPSession();
			if (rtpSession != null)
			{
				IApplicationInstance appInstance = rtpSession.getAppInstance();
				if (appInstance != null)
				{
					IVHost vhost = appInstance.getVHost();
			   	 	RTPIdleHandler idleHandler = rtpSession.getIdleHandler();
					if (idleHandler != null)
						vhost.getIdleWorkers().unregisterIdleClient(idleHandler);
					RTPRequestStatus reqStatus = new RTPRequestStatus();
					rtpSession.shutdown(reqStatus);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn("RTPUtils.stopRTPPull: "+e.toString());
			e.printStackTrace();
		}
	}	
	
	/**
	 * Convenience overload with no separate video port (-1).
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isStream, String ipAddress, int port,boolean isRTPWrapped)
	{
		return startRTPPull(appInstance, streamName, isStream, ipAddress, port, -1, isRTPWrapped);
	}
	
	/**
	 * Convenience overload with no separate video port (-1) and RTP wrapping on.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isStream, String ipAddress, int port)
	{
		return startRTPPull(appInstance, streamName, isStream, ipAddress, port, -1, true);
	}
	
	/**
	 * Convenience overload with RTP wrapping on.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isStream, String ipAddress, int port, int videoPort)
	{
		return startRTPPull(appInstance, streamName, isStream, ipAddress, port, videoPort, true);
	}
	
	// port is the stream port when isStream is set, otherwise the audio port
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isStream, String ipAddress, int port, int videoPort, boolean isRTPWrapped)
	{
		RTPDestination rtpDestination = new RTPDestination();
		rtpDestination.setHost(ipAddress);
		if (isStream)
			rtpDestination.setStreamPort(port);
		else
		{
			rtpDestination.setAudioPort(port);
			rtpDestination.setVideoPort(videoPort);
		}
		rtpDestination.setRTPWrapped(isRTPWrapped);
		
		return startRTPPull(appInstance, streamName, rtpDestination);
	}
	
	/**
	 * Creates an RTPSession, registers it in the vhost's RTP sessions, and plays the named stream
	 * in PLAY mode to the destination's UDP ports. When the stream exists, it sets up each track,
	 * plays every track and then the stream, and registers an idle handler. A wrapper is returned
	 * whenever the RTPSession was constructed, even if a later step threw or the stream did not
	 * exist, and its SDP data may then be null. Exceptions are logged and not rethrown.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, RTPDestination rtpDestination)
    {
		RTPPushPublishSession rtpPushPublishSession = null;
		    	
	    int streamPort = rtpDestination.getStreamPort();
		int audioPort = rtpDestination.getAudioPort();
		int videoPort = rtpDestination.getVideoPort();
		String host = rtpDestination.getHost();
		String audioHost = rtpDestination.getAudioHost();
		String videoHost = rtpDestination.getVideoHost();
		int rtpStreamType = -1;
		// A stream destination passes type 1 to describe, and all other destinations pass -1.
		if (rtpDestination.isStream())
			rtpStreamType = 1;
		boolean isRTPWrapped = rtpDestination.isRTPWrapped();
		boolean isMulticast = rtpDestination.isMulticast();
		int ttl = rtpDestination.getTTL();
		
		// Host fallback order is host, then video host, then audio host; any per-media host still
		// null then takes the resolved host.
		if (host == null)
			host = videoHost;
		if (host == null)
			host = audioHost;
		if (audioHost == null)
			audioHost = host;
		if (videoHost == null)
			videoHost = host;
		
		RTPSession rtpSession = null;
		String sdpData = null;
		
		try
		{
	        IVHost vhost = appInstance.getVHost();
	        RTPContext rtpContext = vhost.getRTPContext();
	        RTPSessions rtpSessions = rtpContext.getSessions();
		    
		    String sessionId = rtpSessions.getNextSessionId();
			rtpSession = new RTPSession(sessionId);
			// The session is added to the shared session table before the stream is set up, so the
			// returned wrapper can reach a registered session even when setup fails later.
			rtpSessions.addSession(rtpSession);
			
			// The external name joins application, instance and stream with "/", for example
			// "live/_definst_/cam1".
			String externalStreamName = appInstance.getApplication().getName() + "/" + appInstance.getName() + "/" + streamName;
			RTPStream rtpStream = new RTPStream(rtpContext, externalStreamName);

			rtpStream.setRTSP(true);
			rtpStream.setMode(RTPStream.MODE_PLAY);
			rtpStream.setOutHost(host);

			rtpSession.addRTSPStream(rtpStream);
			rtpSession.setAppInstance(appInstance);
			
			rtpStream.setAppName(appInstance.getApplication().getName()); 
			rtpStream.setAppInstanceName(appInstance.getName());

			// Splits any extension off the stream name, with "mp4" as the default, and keeps the
			// bare name and the extension separately on the stream.
			String[] streamNameInfo = ModuleUtils.decodeStreamExtension(streamName, "mp4");
			String newStreamName = streamNameInfo[0];
			String streamExt = streamNameInfo[1];

			rtpStream.setStreamName(newStreamName);
			rtpStream.setStreamNameLogging(newStreamName);
			rtpStream.setStreamExt(streamExt);
			rtpStream.setCheckSSRC(false);
			rtpStream.setCheckIpAddr(true);
			
			rtpSessions.notifySessionCreate(appInstance,rtpSession);
			
			RTPRequestStatus reqStatus = new RTPRequestStatus();
			String transport = null;
			
			rtpSession.setDescribe(true);
			// describe runs before the existence check, and its SDP text becomes the SDP data of
			// the returned wrapper.
			sdpData = rtpStream.describe(rtpSession,rtpStreamType,reqStatus);

			if (!rtpStream.streamExists()) 
			{	
				rtpStream.createStream(reqStatus);
			}
			
			boolean streamExists = rtpStream.streamExists();
			
			if (streamExists)
			{
				// A stream track means a single-port stream, so the transport prefix switches from
				// RTP to MP2T and only that one track is set up.
				RTPTrack rtpTrack = rtpStream.getStreamTrack();
				transport = "RTP/AVP/UDP"; 
				if (rtpTrack != null)
		        	transport = "MP2T/AVP/UDP"; 

				transport += ";";
		        if (isMulticast)
		        	transport += "multicast"; 
		        else
		        	transport += "unicast"; 
		        transport += ";";
		        
				if (rtpTrack != null)
			    {
					// The client port pair is the port and the port plus one, so a stream port of
					// 10000 with multicast gives "MP2T/AVP/UDP;multicast;client_port=10000-10001".
					rtpTrack.setup(reqStatus, transport+"client_port="+streamPort+"-"+(streamPort+1));
					rtpTrack.setRTPWrapped(isRTPWrapped);
					if (isMulticast)
					{
						rtpTrack.setOutHost(host);
						rtpTrack.setRTPTTL(ttl);
						rtpTrack.setRTCPTTL(ttl);
					}
			    }
				else
				{
			    	// Without a stream track, video and audio are set up separately, each on its
			    	// own port pair; a track that is missing is skipped.
			    	rtpTrack = rtpStream.getVideoTrack();
			    	if (rtpTrack != null)
					{
						rtpTrack.setup(reqStatus, transport+"client_port="+videoPort+"-"+(videoPort+1));
						rtpTrack.setRTPWrapped(isRTPWrapped);
						if (isMulticast)
						{
							rtpTrack.setOutHost(videoHost);
							rtpTrack.setRTPTTL(ttl);
							rtpTrack.setRTCPTTL(ttl);
						}
					}

					rtpTrack = rtpStream.getAudioTrack();
					if (rtpTrack != null)
					{
						rtpTrack.setup(reqStatus, transport+"client_port="+audioPort+"-"+(audioPort+1));
						rtpTrack.setRTPWrapped(isRTPWrapped);
						if (isMulticast)
						{
							rtpTrack.setOutHost(audioHost);
							rtpTrack.setRTPTTL(ttl);
							rtpTrack.setRTCPTTL(ttl);
						}
					}
				}

				// Plays every track the stream reports, not only the ones set up above, and then
				// plays the stream itself.
				List<String> rtpTrackNames = rtpStream.getTrackNames();
				for(String rtpTrackName : rtpTrackNames)
				{
					rtpTrack = rtpStream.getTrack(rtpTrackName);
					rtpTrack.play(reqStatus, false);
				}
				
				rtpStream.play(reqStatus);
		
				rtpStream.getMetadataPacket();
				
				// Stored on the session so that stopRTPPull can find and unregister this handler
				// later.
				RTPIdleHandler idleHandler = new RTPIdleHandler(rtpSession);
				rtpSession.setIdleHandler(idleHandler);
		   	 	vhost.getIdleWorkers().registerIdleClient(idleHandler);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn("RTPUtils.startRTPPull: "+e.toString());
			e.printStackTrace();
		}

		if (rtpSession != null)
		{
			rtpPushPublishSession = new RTPPushPublishSession();
			rtpPushPublishSession.setRTPSession(rtpSession);
			rtpPushPublishSession.setSDPData(sdpData);
		}
        return rtpPushPublishSession;	
	}
	
	
	/**
	 * Writes codecData as one packet on the track's media stream at timestamp ts, with a short
	 * header before it. The whole size is declared before the packet is started and both parts are
	 * added. For example, 40 bytes of video codec data gives 5 + 40 = 45. Nothing is written when
	 * the RTP stream has no media stream attached, and exceptions are logged and not rethrown.
	 */
	public static void writeCodecConfig(RTPTrack rtpTrack, long ts, byte[] codecData)
	{
		try
		{
			byte[] configPacket = null;

			if (rtpTrack.isAudio())
			{
				// The audio header is two bytes; the second is 0.
				configPacket = new byte[2];
				configPacket[0] = (byte)(0xAF);
				configPacket[1] = 0x00;
			}
			else  
			{
				configPacket = new byte[5];
				configPacket[0] = 0x17;	// I & H264
				// The four bytes after the first one are zero.
				configPacket[1] = 0x00;
				configPacket[2] = 0x00;
				configPacket[3] = 0x00;
				configPacket[4] = 0x00;
			}
	    	int totalBufferSize = codecData.length + configPacket.length;
			
			IMediaStream stream = rtpTrack.getRTPStream().getStream();
			
			if (stream != null)
			{
		    	if (rtpTrack.isAudio()) 
				{
					stream.setAudioTC(ts,true);
			    	stream.setAudioSize(totalBufferSize);
			    	stream.startAudioPacket();
			    	stream.addAudioData(configPacket, 0, configPacket.length);
			    	stream.addAudioData(codecData, 0, codecData.length);
		    	} 
		    	else 
				{
			    	stream.setVideoTC(ts,true);
			    	stream.setVideoSize(totalBufferSize);
					stream.startVideoPacket();
					stream.addVideoData(configPacket, 0, configPacket.length);
					stream.addVideoData(codecData, 0, codecData.length);
		    	}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn("RTPUtils.writeCodecConfig: "+e.toString());
			e.printStackTrace();
		}
	}
	
    /**
     * Reads each DePacketizer element under /Root/RTP/DePacketizers and adds an item to the
     * context's de-packetizer list, using the factory to create an instance for it. An element
     * needs both Name and Class, and Description is optional. Exceptions are logged and not
     * rethrown.
     */
    private static void loadDePacketizers(RTPContext rtpContext, Element rootNode)
    {
		try
		{
		    XPathFactory factory = XMLUtils.newXPathFactory();
	        XPath xpath = factory.newXPath();
	        
	        String xPathQuery = "/Root/RTP/DePacketizers/DePacketizer";
	        XPathExpression queryExpression = xpath.compile(xPathQuery);
	        // Property paths are relative: one reads the element's own Properties, the other reads
	        // the Properties of the enclosing DePacketizers element.
	        XPathExpression propertyExpression = xpath.compile("Properties/Property");
	        XPathExpression parentPropertyExpression = xpath.compile("../Properties/Property");

	        NodeList rtpDePackerNodes = (NodeList)queryExpression.evaluate(rootNode, XPathConstants.NODESET);

	        if (rtpDePackerNodes!=null)
	    	{
	        	for(int i=0;i<rtpDePackerNodes.getLength();i++)
	        	{
	        		Element rtpDePackerXMLElem = (Element)rtpDePackerNodes.item(i);
	        		Node nameNode = XMLUtils.getNodeByTagName(rtpDePackerXMLElem, "Name");
	        		Node classNode = XMLUtils.getNodeByTagName(rtpDePackerXMLElem, "Class");
	               	Node descriptionNode = XMLUtils.getNodeByTagName(rtpDePackerXMLElem, "Description");

	               	RTPDePacketizerList rtpDePacketizerList = rtpContext.getDePacketizerList();
	        		
	        		if (nameNode != null && classNode != null)
	        		{
	        			String dePacketizerName = XMLUtils.getNodeValue(nameNode);
	        			String dePacketizerClass = XMLUtils.getNodeValue(classNode);
	        			String dePacketizerDescription = null;
	                	if (descriptionNode != null)
	                		dePacketizerDescription = XMLUtils.getNodeValue(descriptionNode);
	        			
	                	// A duplicate name gets the first free "[n]" suffix: if "h264" and
	                	// "h264[1]" are already in the list, the new entry becomes "h264[2]".
	                	if (rtpDePacketizerList.exists(dePacketizerName))
	                	{
	                		int count=1;
	                		while(rtpDePacketizerList.exists(dePacketizerName+"["+count+"]"))
	                			count++;
	                		
	                		dePacketizerName += "["+count+"]";
	                	}
	                	
	            		RTPDePacketizerItem rtpDePacketizerItem = new RTPDePacketizerItem(dePacketizerName, dePacketizerClass);
	                	
	            		if (dePacketizerDescription != null)
	            			rtpDePacketizerItem.setDescription(dePacketizerDescription);
	            		
	            		WMSProperties props = rtpDePacketizerItem.getProperties();
	        	        // Shared properties from the enclosing element are loaded first, and the
	        	        // element's own properties are loaded after them into the same property
	        	        // set.
	        	        NodeList parentPropNodes = (NodeList)parentPropertyExpression.evaluate(rtpDePackerXMLElem, XPathConstants.NODESET);
	        	        if (parentPropNodes != null)
	        	        	XMLUtils.loadConfigProperties(parentPropNodes, props);
	        	        NodeList propNodes = (NodeList)propertyExpression.evaluate(rtpDePackerXMLElem, XPathConstants.NODESET);
	                	if (propNodes != null)
	                		XMLUtils.loadConfigProperties(propNodes, props);

	                	IRTPDePacketizer rtpDePacketizer = RTPDePacketizerFactory.createInstance(rtpContext, rtpDePacketizerItem);
	                	rtpDePacketizerItem.setInstance(rtpDePacketizer);
	                	// The item goes into the list only if the factory returned an instance,
	                	// although the result is stored on the item either way.
	                	if (rtpDePacketizer != null)
	                	{
	    	        		rtpDePacketizerList.put(dePacketizerName, rtpDePacketizerItem);
	    	        		if (WMSLoggerFactory.getLogger(MediaWriterUtils.class).isDebugEnabled())
	    	        			WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(rtpDePacketizerItem.toString());
	    	            }
	        		}
	        	}
	    	}
	        else
	        	WMSLoggerFactory.getLogger(RTPUtils.class).error("loadConfigFile: error parsing RTP config file: XPath "+ xPathQuery +" missing");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error("error parsing RTP properties: "+e.toString());
			e.printStackTrace();
		}
	}
	
    /**
     * Parses the XML at the given URI with a default DocumentBuilder and loads its de-packetizers
     * into rtpContext. Parse or load failures are logged with the config path and not rethrown.
     */
    public static void loadConfigFile(RTPContext rtpContext, String configFile)
    {
		try
		{
			DocumentBuilder parser = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document xmlDoc = parser.parse(configFile);

            XPathFactory factory = XMLUtils.newXPathFactory();
            factory.newXPath();
	        
            if (xmlDoc != null)
            {
                loadDePacketizers(rtpContext, xmlDoc.getDocumentElement());
            }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error("error parsing RTP properties ("+configFile+"): "+e.toString());
			e.printStackTrace();
		}
	}

    /**
     * Parses SDP text line by line into a new RTPStream. While no m= line has been seen, rtpTrack
     * is null and lines describe the session. Each m= line closes the current track, adds it to
     * the stream, and opens a new one, and later lines then apply to that track. The order of the
     * prefix checks matters: longer prefixes such as "a=ssrc-high", "b=AS" and "a=proto" are
     * tested before the shorter "a=ssrc", "b=" and "a=" that would also match them.
     */
    public static RTPStream decodeStreamInfo(RTPContext rtpContext, String streamName,String sdp)
	{
		RTPStream rtpStream = new RTPStream(rtpContext, streamName);

		// The logger is kept only when debug is enabled, so that each line needs just a null
		// check.
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;
		
		// CRLF and lone CR are both turned into LF so that line splitting works for every
		// line-ending style.
		String[] sdpLines = sdp.replace("\r\n", "\n").replace("\r", "\n").split("\n");
		
		RTPTrack rtpTrack = null;

		// Collects the raw lines of the current track for its announce data. It is cleared only
		// when a track is closed, so the first track's announce data also holds every
		// session-level line before it.
		String trackSDPInfo = "";
		
		// A TTL from a session-level c= line, given to every track created after that line.
		int globalTTL = -1;
		
		for (int i = 0; i < sdpLines.length; i++)
        {
            String trackInfo = sdpLines[i].trim();
            
            if (logger != null)
            	logger.debug("sdp: "+trackInfo);
            
            if (trackInfo.startsWith("m="))
            {
            	if (rtpTrack != null)
        		{
            		rtpTrack.setAnnounceData(trackSDPInfo);
            		// A track with no a=control line gets "video" or "audio" as its id, if it is
            		// one of those types.
            		if (rtpTrack.getTrackId().equals("unknown")) 
            		{
            			if (rtpTrack.isVideo())
            				rtpTrack.setTrackId("video");
                		if (rtpTrack.isAudio())
                			rtpTrack.setTrackId("audio");
            		}
    				rtpStream.addTrack(rtpTrack);
    				trackSDPInfo = "";
        		}
        		
        		// Tracks start with the id "unknown"; an a=control line replaces it, and otherwise
        		// it is fixed when the track is closed.
        		rtpTrack = new RTPTrack("unknown");
        		rtpTrack.setStream(rtpStream);
        		
        		if (globalTTL > 0)
        		{
        			rtpTrack.setRTPTTL(globalTTL);
        			rtpTrack.setRTCPTTL(globalTTL);
        		}
        			
        		String[] m_parms = trackInfo.substring(2).split("[ ]");
        		
        		String trackType = m_parms[0].trim().toLowerCase();
        		if (trackType.startsWith("audio"))
        		{
                	rtpTrack.setTrackType(8);
        		}
        		else if (trackType.startsWith("video"))
        		{
                	rtpTrack.setTrackType(9);
        		}
        		else if (trackType.startsWith("mpegts-transport"))
        		{
        			// MPEG-TS transport tracks are marked as having no RTCP.
        			rtpTrack.setRTCP(false);
        		}
        		
        		if (m_parms.length > 1)
        		{
            		try 
        	        {
        				String[] portParms = m_parms[1].split("/");
        	        	// The port field may carry "/count", and only the base is used. For
        	        	// "m=video 5004 RTP/AVP 96", RTP is 5004 and RTCP 5005, while a port of 0
        	        	// or an unparsable port leaves both unset.
        	        	int basePortNo = Integer.parseInt(portParms[0]);
        	        	if (basePortNo > 0)
        	        	{
        		    		rtpTrack.setRTPInPortNum(basePortNo);
        		    		rtpTrack.setRTCPInPortNum(basePortNo+1);
        	        	}
        	        } 
        	        catch (Exception e) {}
        		}
        		
            }
            else if (trackInfo.startsWith("a=videoPID") || trackInfo.startsWith("a=audioPID"))
            {
            	int pid = -1;
        		int index = trackInfo.indexOf(":");
        		if (index >= 0)
        		{
		    		String pidString = trackInfo.substring(index+1).trim();
		    		int base=10;
		    		// A "0x" prefix selects hexadecimal, so "a=videoPID:0x100" gives 256. The PID
		    		// is set on the stream even before any m= line.
		    		if (pidString.startsWith("0x"))
		    		{
		    			base=16;
		    			pidString = pidString.substring(2);
		    		}
            		try 
        	        {
	            		pid = Integer.parseInt(pidString,base);
        	        } 
        	        catch (Exception e) {}
        		}
            	if (pid >= 0)
            	{
	            	if (trackInfo.startsWith("a=videoPID"))
	            		rtpStream.setMPEGTSVideoPID(pid);
	            	if (trackInfo.startsWith("a=audioPID"))
	            		rtpStream.setMPEGTSAudioPID(pid);
            	}
            }
        	else if (trackInfo.startsWith("a=rtpmap"))
            {
        		if (rtpTrack != null)
        		{
        			int index = trackInfo.indexOf(":");
        			if (index >= 0)
        				trackInfo = trackInfo.substring(index+1);
        			
        			// For "a=rtpmap:96 H264/90000" the map type is 96, the sample type H264 and
        			// the timescale 90000. An unparsable map type is stored as -1.
        			String[] mapInfo = trackInfo.split(" ");

        			if (mapInfo.length > 0)
        			{
	            		int rtpMapType=-1;
	            		try 
	            		{
	            			rtpMapType = Integer.parseInt(mapInfo[0].trim());
	            		}
	            		catch(Exception e){}
        				rtpTrack.setRTPMapType(rtpMapType);
        			}
        			
        			if (mapInfo.length > 1)
        			{
	        			// The last space-separated token holds the codec fields; for audio, a
	        			// third field such as the 2 in "mpeg4-generic/44100/2" is the channel
	        			// count.
	        			String[] codecInfo = mapInfo[mapInfo.length-1].trim().split("[/]");
	        			
	        			if (codecInfo.length > 0)
	        			{
	        				rtpTrack.addTrackInfo("sample-type", codecInfo[0]);
	        				rtpTrack.setSampleType(codecInfo[0]);
	        				if (codecInfo[0].startsWith("MP2T"))
	        					rtpTrack.setRTCP(false);
	        			}
	        			
	        			if (codecInfo.length > 1)
	        			{
	        				rtpTrack.addTrackInfo("timescale", codecInfo[1]);
	        				try {rtpTrack.setTimescale(Integer.parseInt(codecInfo[1]));}catch(Exception e){}
	        			}
	        			
	        			if (rtpTrack.isAudio() && codecInfo.length > 2)
	        			{
	        				rtpTrack.addTrackInfo("channel-count", codecInfo[2]);
	        				try {rtpTrack.setChannelCount(Integer.parseInt(codecInfo[2]));}catch(Exception e){}
	        			}
        			}
        		}
            }
        	else if (trackInfo.startsWith("a=fmtp"))
            {
        		if (rtpTrack != null)
        		{
        			int startIndex = trackInfo.indexOf(" ");
        			if (startIndex >= 0)
        			{
        				String fmtpInfo = trackInfo.substring(startIndex+1).trim();
        				
        				// For "a=fmtp:96 packetization-mode=1;profile-level-id=..." each key=value
        				// part is stored with its key lowercased; parts without "=" are skipped.
        				String[] info = fmtpInfo.split("[;]");
        				for(int j=0;j<info.length;j++)
        				{
        					String parmInfo = info[j].trim();
        					if (parmInfo.length() != 0)
        					{
        						int index = parmInfo.indexOf("=");
        						if (index >= 0)
        							rtpTrack.addTrackInfo(parmInfo.substring(0,index).trim().toLowerCase(),parmInfo.substring(index+1).trim());
        					}
        				}
        			}
        		}
            }
        	else if (trackInfo.startsWith("a=control"))
            {
        		if (rtpTrack != null)
        		{
		    		int index = trackInfo.indexOf(":");
		    		if (index >= 0)
		    			rtpTrack.setTrackId(trackInfo.substring(index+1));
        		}
            }
            else if (trackInfo.startsWith("a=cliprect"))
            {
        		if (rtpTrack != null)
        		{
		    		int index = trackInfo.indexOf(":");
		    		if (index >= 0)
		    		{
		    			rtpTrack.addTrackInfo("cliprect", trackInfo.substring(index+1).trim());
		    		}
        		}
            }
        	else if (trackInfo.startsWith("a=framesize"))
            {
        		if (rtpTrack != null)
        		{
        			int index = trackInfo.indexOf(":");
		    		if (index >= 0)
		    		{
		    			// Uses the second space-separated field split on "-": "a=framesize:96
		    			// 640-480" gives width 640 and height 480.
		    			String[] sizeInfo = trackInfo.substring(index+1).trim().split("[ ]");
		    			if (sizeInfo.length >= 2)
		    			{
		    				sizeInfo = sizeInfo[1].split("[-]");
		    				if (sizeInfo.length >= 2)
		    				{
		    					try
		    					{
					        		rtpTrack.setFrameWidth(Integer.parseInt(sizeInfo[0]));
					        		rtpTrack.setFrameHeight(Integer.parseInt(sizeInfo[1]));
		    					}
		    					catch(Exception e){}
		    				}
		    			}
				    }
        		}
            }
        	else if (trackInfo.startsWith("a=ssrc-high"))
            {
        		long high = 0;
	    		int index = trackInfo.indexOf(":");
	    		if (index >= 0)
	    		{
	    			String[] parms = trackInfo.substring(index+1).trim().split("[ ]");
	    			if (parms.length > 0)
	    			{
	    				int base=10;
	    				if (parms[0].startsWith("0x"))
	    				{
	    					base=16;
	    					parms[0] = parms[0].substring(2);
	    				}
	    				try{high=Long.parseLong(parms[0], base);}catch(Exception e){}
		        		if (rtpTrack != null)
		        			rtpTrack.setSSRC((rtpTrack.getSSRC() & (0xFFFFFFFFL)) + (high << 32));
	    			}
	    		}
	    	}
        	else if (trackInfo.startsWith("a=ssrc-low"))
            {
        		long low = 0;
	    		int index = trackInfo.indexOf(":");
	    		if (index >= 0)
	    		{
	    			String[] parms = trackInfo.substring(index+1).trim().split("[ ]");
	    			if (parms.length > 0)
	    			{
	    				int base=10;
	    				if (parms[0].startsWith("0x"))
	    				{
	    					base=16;
	    					parms[0] = parms[0].substring(2);
	    				}
	    				try{low=Long.parseLong(parms[0], base);}catch(Exception e){}
		        		if (rtpTrack != null)
		        			rtpTrack.setSSRC((rtpTrack.getSSRC() & (~0xFFFFFFFFL)) + low);
	    			}
	    		}
	    	}
        	else if (trackInfo.startsWith("a=ssrc"))
            {
        		long ssrc = 0;
	    		int index = trackInfo.indexOf(":");
	    		if (index >= 0)
	    		{
	    			String[] parms = trackInfo.substring(index+1).trim().split("[ ]");
	    			if (parms.length > 0)
	    			{
	    				int base=10;
	    				if (parms[0].startsWith("0x"))
	    				{
	    					base=16;
	    					parms[0] = parms[0].substring(2);
	    				}
	    				try{ssrc=Long.parseLong(parms[0], base);}catch(Exception e){}
		        		if (rtpTrack != null)
		        			rtpTrack.setSSRC(ssrc);
	    			}
	    		}
	    	}
        	else if (rtpTrack == null && trackInfo.startsWith("v="))
        	{
        		String sdpValue = trackInfo.substring(2).trim();
	    		if (sdpValue.length() > 0)
	    		{
	    			rtpStream.addStreamInfo("protocolversion", sdpValue);
	    		}
        	}
        	else if (rtpTrack == null && trackInfo.startsWith("o="))
        	{
        		String sdpValue = trackInfo.substring(2).trim();
	    		if (sdpValue.length() > 0)
	    		{
	    			rtpStream.addStreamInfo("origin", sdpValue);
	    			// Space-separated origin fields: in "o=- 12345 2 IN IP4 host", 12345 becomes
	    			// the session id, 2 the version, and "host" the session IP. Unparsable numbers
	    			// are stored as -1.
	    			String[] originFields = sdpValue.split("[ ]");
	    			if (originFields.length > 1)
	    			{
	    				long id = -1;
				    	try{id = Long.parseLong(originFields[1]);}catch(Exception e){}		    
				    	rtpStream.setStreamSessionId(id);
	    			}
	    			if (originFields.length > 2)
	    			{
	    				long version = -1;
				    	try{version = Long.parseLong(originFields[2]);}catch(Exception e){}		    
				    	rtpStream.setStreamSessionVersion(version);
	    			}
	    			if (originFields.length > 5)
	    				rtpStream.setStreamSessionIp(originFields[5]);
	    		}
        	}
        	else if (rtpTrack == null && trackInfo.startsWith("s="))
        	{
        		String sdpValue = trackInfo.substring(2).trim();
	    		if (sdpValue.length() > 0)
	    		{
	    			rtpStream.addStreamInfo("name", sdpValue);
	    		}
        	}
        	else if (rtpTrack == null && trackInfo.startsWith("i="))
        	{
        		String sdpValue = trackInfo.substring(2).trim();
	    		if (sdpValue.length() > 0)
	    		{
	    			rtpStream.addStreamInfo("information", sdpValue);
	    		}
        	}
        	else if (rtpTrack == null && trackInfo.startsWith("u="))
        	{
        		String sdpValue = trackInfo.substring(2).trim();
	    		if (sdpValue.length() > 0)
	    		{
	    			rtpStream.addStreamInfo("uri", sdpValue);
	    		}
        	}
        	else if (rtpTrack == null && trackInfo.startsWith("e="))
        	{
        		String sdpValue = trackInfo.substring(2).trim();
	    		if (sdpValue.length() > 0)
	    		{
	    			rtpStream.addStreamInfo("emailaddress", sdpValue);
	    		}
        	}
        	else if (rtpTrack == null && trackInfo.startsWith("p="))
        	{
        		String sdpValue = trackInfo.substring(2).trim();
	    		if (sdpValue.length() > 0)
	    		{
	    			rtpStream.addStreamInfo("phonenumber", sdpValue);
	    		}
        	}
        	else if (trackInfo.startsWith("c="))
        	{
        		String sdpValue = trackInfo.substring(2).trim();
        		
	    		if (rtpTrack == null)
	    		{
	    			if (sdpValue.length() > 0)
	    			{
	    				rtpStream.addStreamInfo("connectiondata", sdpValue);
	    				
	    				// For "c=IN IP4 host/16" the third field is split at "/", giving host
	    				// "host" and TTL 16. Only a positive TTL is used.
	    				String[] info = sdpValue.split("[ ]");
	    				if (info.length >= 3)
	    				{
	    					String hostInfo = info[2].trim();
	    					int index = hostInfo.indexOf("/");
	    					String ttlInfo = null;
	    					if (index >= 0)
	    					{
	    						ttlInfo = hostInfo.substring(index+1);
	    						hostInfo = hostInfo.substring(0,index);
	    					}

	    					if (ttlInfo != null)
	    					{
	        					int ttl = -1;
	        					try{ttl=Integer.parseInt(ttlInfo);}catch (Exception e) {}
	        					if (ttl > 0)
	        						globalTTL = ttl;
	    					}
	    					rtpStream.setHost(hostInfo);
	    				}
	    		    }
	    		}
	    		else
	    		{
	    			// A c= line inside a media section sets that track's host and, when positive,
	    			// its RTP and RTCP TTL.
	    			String[] info = sdpValue.split("[ ]");
    				if (info.length >= 3)
    				{
    					String hostInfo = info[2].trim();
    					int index = hostInfo.indexOf("/");
    					String ttlInfo = null;
    					if (index >= 0)
    					{
    						ttlInfo = hostInfo.substring(index+1);
    						hostInfo = hostInfo.substring(0,index);
    					}
    					
    					if (ttlInfo != null)
    					{
        					int ttl = -1;
        					try{ttl=Integer.parseInt(ttlInfo);}catch (Exception e) {}
        					if (ttl > 0)
        					{
        						rtpTrack.setRTPTTL(ttl);
        						rtpTrack.setRTCPTTL(ttl);
        					}
    					}

    					rtpTrack.setHost(hostInfo);
    				}
    				
	    			if (sdpValue.length() > 0)
	    				rtpTrack.addTrackInfo("connectiondata", sdpValue);
	    		}
        	}
        	else if (trackInfo.startsWith("b=AS"))
        	{
	    		if (rtpTrack != null)
	    		{
	    			int index = trackInfo.indexOf(":");
	    			if (index >= 0)
	    				trackInfo = trackInfo.substring(index+1).trim();
	    			
	    			// The b=AS value is multiplied by 1024, so "b=AS:500" gives a bitrate of
	    			// 512000. An unparsable value leaves the bitrate unchanged.
	    			try {rtpTrack.setBitrate(Integer.parseInt(trackInfo)*1024);}catch (Exception e) {}
	    		}
        	}
        	else if (trackInfo.startsWith("b="))
        	{
        		String sdpValue = trackInfo.substring(2).trim();
        		
	    		if (sdpValue.length() > 0)
	    		{
	    			if (rtpTrack == null)
	    				rtpStream.addStreamInfo("bandwidth", sdpValue);
	    			else
	    				rtpTrack.addTrackInfo("bandwidth", sdpValue);
	    		}
        	}
        	else if (rtpTrack == null && trackInfo.startsWith("t="))
        	{
        		String sdpValue = trackInfo.substring(2).trim();
	    		if (sdpValue.length() > 0)
	    		{
	    			rtpStream.addStreamInfo("timing", sdpValue);
	    		}
        	}
        	else if (rtpTrack == null && trackInfo.startsWith("r="))
        	{
        		String sdpValue = trackInfo.substring(2).trim();
	    		if (sdpValue.length() > 0)
	    		{
	    			rtpStream.addStreamInfo("repeattimes", sdpValue);
	    		}
        	}
        	else if (rtpTrack == null && trackInfo.startsWith("z="))
        	{
        		String sdpValue = trackInfo.substring(2).trim();
	    		if (sdpValue.length() > 0)
	    		{
	    			rtpStream.addStreamInfo("timezones", sdpValue);
	    		}
        	}
    		else if (trackInfo.startsWith("a=proto"))
    		{
    			if (rtpTrack != null)
    			{
    				// For "a=proto:RTP/AVP/TCP;interleaved=0-1" the track becomes interleaved with
    				// input channels 0 for RTP and 1 for RTCP. "interleaved=2" sets only the RTP
    				// channel, and a protocol that does not end in "/TCP" is ignored.
    				String protoInfo = trackInfo.substring(2).trim();
    				int index = protoInfo.indexOf(":");
    				if (index >= 0)
    				{
    					String[] protos = protoInfo.substring(index+1).trim().split("[;]");
    					
    					if (protos[0].endsWith("/TCP"))
    					{
    						rtpTrack.setInterleaved(true);
    						for(int p=1;p<protos.length;p++)
    						{
    							String proto = protos[p].trim();
    							if (proto.startsWith("interleaved="))
    							{
    								index = proto.indexOf("=");
    								if (index >= 0)
    								{
    									String chInfo = proto.substring(index+1);
        								
    									index = chInfo.indexOf("-");
        								if (index > 0)
        								{
        									try
        			    					{
        										int rtsp_rtpPort = Integer.parseInt(chInfo.substring(0,index));
        										int rtsp_rtcpPort = Integer.parseInt(chInfo.substring(index+1));
        										rtpTrack.setRTPInPortNum(rtsp_rtpPort);
        										rtpTrack.setRTCPInPortNum(rtsp_rtcpPort);
        			    					}
        			    					catch(Exception e){}
        								}
        								else
        			    					try{rtpTrack.setRTPInPortNum(Integer.parseInt(chInfo));}catch(Exception e){}
    								}
    							}
    						}
    					}
    				}
    			}
    		}
        	else if (trackInfo.startsWith("a="))
        	{
        		// Any other attribute is split at its first ":", and a flag attribute with no ":"
        		// is stored with a null value. It goes to the current track, or to the stream
        		// before the first m= line. Session-only letters seen after an m= line match no
        		// branch and only land in the announce data.
        		String attribute = trackInfo.substring(2).trim();
	    		if (attribute.length() != 0)
	    		{
	    			int index = attribute.indexOf(":");
	    			String infoName=null;
	    			String infoValue=null;
	    			if (index >= 0)
	    			{
		    			infoName = attribute.substring(0,index).trim();
		    			infoValue = attribute.substring(index+1).trim();
	    			}
	    			else
		    			infoName = attribute;
	    			
	    			if (rtpTrack != null)
	    				rtpTrack.addTrackInfo(infoName, infoValue);
	    			else
	    				rtpStream.addStreamAttribute(infoName, infoValue);
	    		}
        	}
        	
        	trackSDPInfo += trackInfo+"\n";
        }
		
		// Closes the last open track with the same steps used at each m= line, since no later m=
		// line does it.
		if (rtpTrack != null)
		{
       		rtpTrack.setAnnounceData(trackSDPInfo);
       		if (rtpTrack.getTrackId().equals("unknown")) 
       		{
       			if (rtpTrack.isVideo())
       				rtpTrack.setTrackId("video");
           		if (rtpTrack.isAudio())
           			rtpTrack.setTrackId("audio");
       		}
			rtpStream.addTrack(rtpTrack);
		}
		
		// Runs only after every track has been added, so it sees every track's collected info.
		rtpStream.extractCodecConfigFromTrackInfo();
		
		return rtpStream;
	}
	
    /**
     * Prefixes the decoder configuration record with a 5-byte header. Byte 0 is (1 << 4) | (7 <<
     * 0) = 0x17, the same first byte that writeCodecConfig writes for video.
     */
    public static byte[] formatH264CodecConfigPacket(byte[] spsNAL, List<byte[]> ppsNAL, byte[] profileLevelId)
    {
    	byte[] avcDecoderConfigRecord = null;
    	  	
    	byte[] rawAVCDecoderConfigRecord = formatH264CodecConfig(spsNAL, ppsNAL, profileLevelId);
    	if (rawAVCDecoderConfigRecord != null)
    	{
	    	avcDecoderConfigRecord = new byte[5+rawAVCDecoderConfigRecord.length];

	    	// encode FrameType and CodeID (low nibble)
	    	avcDecoderConfigRecord[0] = (1 << 4) | (7 << 0);
			// set AVC packet type (sequence header)
	    	avcDecoderConfigRecord[1] = 0x00;
	    	// set H264 ts to 0
	    	avcDecoderConfigRecord[2] = 0x00;
	    	// Example: a 25-byte raw record yields a 30-byte packet.
	    	avcDecoderConfigRecord[3] = 0x00;
	    	avcDecoderConfigRecord[4] = 0x00;
	    	System.arraycopy(rawAVCDecoderConfigRecord, 0, avcDecoderConfigRecord, 5, rawAVCDecoderConfigRecord.length);
    	}
    	
    	return avcDecoderConfigRecord;    	
    }
    
    /**
     * Builds the record from one SPS and any number of PPS, with each length written as two
     * big-endian bytes; a 300-byte SPS gets 0x01, 0x2C. Without a profileLevelId of at least 3
     * bytes, the three profile bytes are copied from SPS bytes 1 to 3, which then needs an SPS of
     * at least 4 bytes.
     */
    public static byte[] formatH264CodecConfig(byte[] spsNAL, List<byte[]> ppsNAL, byte[] profileLevelId)
    {
    	byte[] rawAVCDecoderConfigRecord = null;
	    // Size of the AVCDecoderConfigurationRecord: version(1) + profile/compat/level(3) +
	    // length-size byte(1) + SPS count(1) + SPS length(2) + SPS + PPS count(1), then 2 length
	    // bytes per PPS. Example: a 10-byte SPS and one 4-byte PPS give 1+3+1+1+2+10+1+2+4 = 25
	    // bytes.
	    int bufLen = 1+3+1+1+2+spsNAL.length+1;
		for(byte[] pps: ppsNAL)
			bufLen += 2+pps.length;
    	rawAVCDecoderConfigRecord = new byte[bufLen];
		int c=0;
		rawAVCDecoderConfigRecord[c++] = 0x01;

		boolean profileLevelIdSet = false;
		if (profileLevelId != null && profileLevelId.length >= 3)
		{
			rawAVCDecoderConfigRecord[c++] = profileLevelId[0];
			rawAVCDecoderConfigRecord[c++] = profileLevelId[1];
			rawAVCDecoderConfigRecord[c++] = profileLevelId[2];
			profileLevelIdSet=true;
		}
		if (!profileLevelIdSet)
		{
			rawAVCDecoderConfigRecord[c++] = spsNAL[1];
			rawAVCDecoderConfigRecord[c++] = spsNAL[2];
			rawAVCDecoderConfigRecord[c++] = spsNAL[3];
		}

		// Fills the length-size and SPS-count slots of the layout above, and exactly one SPS
		// follows.
		rawAVCDecoderConfigRecord[c++] = (byte)0xFF;
		rawAVCDecoderConfigRecord[c++] = (byte)0xE1;
		rawAVCDecoderConfigRecord[c++] = (byte)((spsNAL.length >> 8) & 0xFF);
		rawAVCDecoderConfigRecord[c++] = (byte)((spsNAL.length >> 0) & 0xFF);
		System.arraycopy(spsNAL,0,rawAVCDecoderConfigRecord,c,spsNAL.length);
		c+=spsNAL.length;
		// The PPS count takes one byte, so only its low 8 bits are stored.
		rawAVCDecoderConfigRecord[c++] = (byte)(ppsNAL.size() & 0xFF);
		for(byte[] pps: ppsNAL)
		{
			rawAVCDecoderConfigRecord[c++] = (byte)((pps.length >> 8) & 0xFF);
			rawAVCDecoderConfigRecord[c++] = (byte)((pps.length >> 0) & 0xFF);
			System.arraycopy(pps,0,rawAVCDecoderConfigRecord,c,pps.length);
			c+=pps.length;
		}    	

    	return rawAVCDecoderConfigRecord;
    }


	
}
