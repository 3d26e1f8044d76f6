/*
 * Handles a client's connect request and decides whether to accept it. The request's property
 * object (params index 2) is read first, and its values are stored on the Client. Under the
 * vhost's application write lock, the application and instance named by "app" are looked up and
 * the connection counter is asked to validate. Protocol control bytes are then queued on the
 * client's ResponseFunctions, followed by either a "_result" or an "_error" plus a close message.
 * The counter, module functions and application instance are notified, and byte checks built from
 * lc and the r1/r2 values in MediaStreamBase.sinfo can end the process. Static accessors expose
 * the nested IndexTables, KeyStrings and NameStrings arrays, and serializeInt writes a
 * variable-length integer.
 */
package com.lanteza.wms.module;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.SecurityUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.ReentrantReadWriteLock;

import java.io.DataOutputStream;
import java.math.BigInteger;
import java.util.List;
import java.util.Set;

/**
 * Holds only static members: the connect handler, its check helper, table accessors, and
 * process-wide flags that every connect reads.
 */
public class ModuleConnect extends ModuleBase
{
	/**
	 * When the client's swfUrl equals this exact string, the success object also carries
	 * liveRepeaterCapabilities = 1.
	 */
	public static final String LIVEREPEATERSWFURL = "WowzaProLiveRepeater";
	
	/**
	 * Mutable and process-wide; when true, each accepted connect puts an extra object with fmsVer,
	 * capabilities and mode into body slot 2 of the "_result".
	 */
	public static boolean sendCapabilities = true;
	/**
	 * Mutable and process-wide; when true, the success object gets a "data" mixed array whose
	 * "version" entry is flashVersionVString.
	 */
	public static boolean sendVersionArray = true;

	/**
	 * Its length fixes the size of validationBytes, keyCopy and kCopy, and each derivation starts
	 * from a copy of it, so the shared array itself is never XORed in place.
	 */
	public static final byte[] lc = { 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Prepended to each scalar connect property name before it is stored in the client's
	 * WMSProperties, so "app" is stored as "connectapp".
	 */
	public static final String CONNECT_PROPERTY_PREFIX="connect";

	public ModuleConnect()
	{
	}

	/**
	 * Returns IndexTables.tables[i], which is table0 to table49 in order, so i must be 0 to 49 or
	 * an ArrayIndexOutOfBoundsException is thrown. The array itself is returned, so a caller's
	 * writes change the shared table.
	 */
	public static int[] getS2(int i)
	{
		return IndexTables.tables[i];
	}

	/**
	 * Returns the shared KeyStrings.keys array itself, not a copy.
	 */
	public static String[] getK2()
	{
		return KeyStrings.keys;
	}

	/**
	 * Plain index into NameStrings.names; an out-of-range i throws ArrayIndexOutOfBoundsException.
	 */
	public static String getN(int i)
	{
		return NameStrings.names[i];
	}

	/**
	 * Shifts the index by 26, so getNS(0) returns names[26] and getNS(i) is the same as getN(i +
	 * 26).
	 */
	public static String getNS(int i)
	{
		return getN(i + 26);
	}

	/**
	 * Indexes KeyStrings.ids, a different array from the one getK2 returns.
	 */
	public static String getP2(int i)
	{
		return KeyStrings.ids[i];
	}

	/**
	 * Writes i as 1 to 4 bytes, 7 value bits per byte, with the high bit (128) set on every byte
	 * but the last. For i = 200: i1 = 400, the first byte is (400 >> 8 & 127) | 128 = 129 and the
	 * second is 200 & 127 = 72. Negative i writes nothing, and any IOException from the stream is
	 * swallowed silently.
	 */
	public static void serializeInt(DataOutputStream dataoutputstream, int i)
	{
		try
		{
			if (i == 0)
			{
				dataoutputstream.write(0);
			}
			else if (i > 0)
			{
				if (i > 0x1fffff)
				{
					// Four-byte case: each shift-then-halve step moves the next 7-bit group into
					// place, so the bytes hold i >> 21, i >> 14, i >> 7 and i, each masked to 7
					// bits. Bits above bit 27 are dropped.
					int j = i << 3;
					dataoutputstream.write((j >> 24 & 127) | 128);
					int k = j >> 1;
					dataoutputstream.write((k >> 16 & 127) | 128);
					int j1 = k >> 1;
					dataoutputstream.write((j1 >> 8 & 127) | 128);
					dataoutputstream.write(j1 >> 1 & 127);
				}
				else if (i > 0x3fff)
				{
					// Three-byte case for 16384 to 2097151. For i = 20000: l = 80000 gives 129, k1
					// = 40000 gives (156 & 127) | 128 = 156, and the last byte is 20000 & 127 =
					// 32.
					int l = i << 2;
					dataoutputstream.write((l >> 16 & 127) | 128);
					int k1 = l >> 1;
					dataoutputstream.write((k1 >> 8 & 127) | 128);
					dataoutputstream.write(k1 >> 1 & 127);
				}
				else if (i > 127)
				{
					// Two-byte case for 128 to 16383: the high 7 bits go in the first byte with
					// the continuation bit set, and the low 7 bits go in the second.
					int i1 = i << 1;
					dataoutputstream.write((i1 >> 8 & 127) | 128);
					dataoutputstream.write(i1 >> 1 & 127);
				}
				else
				{
					dataoutputstream.write(i & 127);
				}
			}
		}
		catch (Exception _ex)
		{
		}
	}

	/**
	 * Builds the complete reply to one connect and appends it, in order, to the client's
	 * ResponseFunctions. The order is control bytes, then either "_result" or "_error" plus close.
	 * Process-wide state is read from lc, MediaStreamBase.sinfo and the two send flags. client
	 * must be a Client and the calling thread must be a VHostWorkerThread, because both are cast
	 * without checks.
	 */
	public static void connect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
	{
		Client vhostClient = (Client)client;
		ResponseFunctions respFunctions = vhostClient.getRespFunctions();

		// The transaction id at params index 1 is echoed in the "_result" or "_error" reply. A
		// non-Double value throws ClassCastException before anything is queued.
		double id = ((Double)params.get(1).getValue()).doubleValue();
		boolean accept = true;
		
		// Starts from the client's current send chunk size. A valid "sendchunksize" property can
		// replace it, and the player-version rule below can raise it; the final value ends up in
		// the last four bytes of cbuf.
		int chunkSize = vhostClient.getSendChunkSize();
		
		IApplication app = null;
		IApplicationInstance appInstance = null;
		String appName = "";
		String instName = "";
		byte[] validationBytes = null;
		String swfUrl = "unknown";
				
		// With fewer than three params nothing is parsed and app stays null, so the request falls
		// through to the 404 rejection.
		if (params.size() >= 3)
		{
			// The cast runs before the type test, so a non-AMFDataObj value at index 2 throws
			// ClassCastException rather than being skipped.
			AMFDataObj properties = (AMFDataObj)params.get(2);
			if(properties.getType() == AMFData.DATA_TYPE_OBJECT)
			{
				VHostSingleton.notifyVHostClientConnect(vhost, client, function, params);
				
				// If no "app" key is sent, appName becomes "unknown", which is then looked up as
				// an application name.
				String appStr = "unknown";
				if (properties.containsKey("app")) 
					appStr = (String)(properties.get("app").getValue());
				if (properties.containsKey("flashVer"))
					vhostClient.setFlashVer((String)properties.get("flashVer").getValue());
				if (properties.containsKey("tcUrl"))
				{
					String tcUrl = (String)properties.get("tcUrl").getValue();
					// Only the part before "?" is stored as the client URI, so "a/b?x=1" is stored
					// as "a/b".
					int p = tcUrl.indexOf("?");
					if(p >= 0)
						tcUrl = tcUrl.substring(0, p);
					vhostClient.setUri(tcUrl);
				}
				if (properties.containsKey("swfUrl"))
				{
					swfUrl = (String)properties.get("swfUrl").getValue();
					
					// An AMF null string is replaced with "unknown", so the referrer check and the
					// swfUrl comparison below never see null.
					if (swfUrl == null)
						swfUrl = "unknown";
					
					vhostClient.setReferrer(swfUrl);
				}
				if (properties.containsKey("pageUrl"))
				{
					String pageUrl = (String)properties.get("pageUrl").getValue();
					
					if (pageUrl == null)
						pageUrl = "unknown";
					
					vhostClient.setPageUrl(pageUrl);
				}
				if (properties.containsKey("objectEncoding"))
				{
					// A non-Double value throws ClassCastException here, outside the try. The try
					// only catches unboxing a null value, which leaves objectEnc at 0. Math.round
					// turns 3.0 into encoding 3.
					Double objectEncValue = (Double)properties.get("objectEncoding").getValue();
					double objectEnc = 0;
					
					try
					{
						objectEnc = objectEncValue;
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error("ModuleConnect.connect: objectEncoding: ("+objectEncValue+"):"+e.toString());
					}
					
					vhostClient.setObjectEncoding((int)Math.round(objectEnc));
				}
				
				int repeaterCapabilities = 0;
				
				if (properties.containsKey("liveRepeaterCapabilities"))
				{
					try
					{
						// A missing or non-number value leaves 0, and the capabilities value is
						// stored on the client whether or not the key was sent.
						repeaterCapabilities = ((Double)properties.get("liveRepeaterCapabilities").getValue()).intValue();
					}
					catch(Exception e)
					{
					}
				}
				
				vhostClient.setLiveRepeaterCapabilities(repeaterCapabilities);
				
				String queryStr = "";
				
				// Splits "app" into application, instance and query string. For
				// "live/inst?token=abc" this gives appName "live", instName "inst" and queryStr
				// "token=abc". Without a "/" the instance name stays "".
				int queryStrIdx = appStr.indexOf("?");
				if(queryStrIdx >= 0)
				{
					queryStr = appStr.substring(queryStrIdx+1);
					appStr = appStr.substring(0, queryStrIdx);
				}
				
				String stringArray[] = appStr.split("/");
				appName = stringArray[0].trim();
				if (stringArray.length > 1)
					instName = stringArray[1].trim();
				
				// Extra path segments become the query string only when there was no "?" part. For
				// "live/inst/a//b" the result is "a&b", since empty segments are skipped. When a
				// "?" part exists, extra segments are ignored.
				if(stringArray.length > 2)
				{
					if(queryStr.length() == 0)
					{
						// if there was no queryStr then check to see if the app= param has more than 2 slashes
						for(int j=2; j<stringArray.length; j++)
						{
							String strParam = stringArray[j].trim();
							if(strParam.length() > 0)
							{
								if(queryStr.length() > 0)
									queryStr += "&";
								queryStr += strParam;
							}
						}
					}
				}
				
				WMSLoggerFactory.getLogger(ModuleCore.class).debug("queryStr: "+queryStr);
				vhostClient.setQueryStr(queryStr);
				
				{
					// The write lock makes application lookup, instance creation, client init and
					// counter validation one step among connects on this vhost. The finally block
					// releases it even when the lookup throws.
					ReentrantReadWriteLock rwlock = vhost.getApplicationLock();
					rwlock.writeLock().lock();
					
					try
					{
						app = vhost.getApplication(appName);

						if (app != null)  
						{
							
							// validationBytes is created only once an application is found, so the
							// byte comparison below runs only in that case.
							validationBytes = new byte[lc.length];						
							appInstance = app.getAppInstance(instName);
							vhostClient.init(appInstance);

							// The counter gets a fresh copy of lc in validationBytes; whatever it
							// leaves there is compared below. A false return makes accept false,
							// which leads to the 413 rejection.
							System.arraycopy(lc, 0, validationBytes, 0, lc.length);
							accept = appInstance.getConnectionCounter().validateNewConnection(vhostClient.getConnectionHolder(),	validationBytes);
								
						}
						else
						{
							// A missing application only logs here; app stays null, which later
							// selects code 404 and the "folder is missing" description.
							WMSLoggerFactory.getLogger(ModuleCore.class).warn("Application folder ([install-location]/applications/"+appName+") is missing");
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error("ModuleCore.connect: " + e.toString());
					}
					finally
					{
						rwlock.writeLock().unlock();
					}
				}
				
				// Rebuilds each of the 8 expected bytes from lc with four XORs. For i = 0 with a
				// 5-byte r2Bytes, these are r2Bytes[3], r1Bytes[8 % r1Bytes.length], r2Bytes[2]
				// and r1Bytes[1]; the modulo wraps the offsets for short arrays. Any mismatch with
				// validationBytes logs both bytes and calls System.exit(1), ending the whole JVM.
				if(validationBytes != null)
				{
					byte[] keyCopy = new byte[lc.length];
					System.arraycopy(lc, 0, keyCopy, 0, lc.length);
					
					// These casts throw NullPointerException or ClassCastException if sinfo lacks
					// BigInteger "r1" and "r2" values, and nothing here catches them.
					BigInteger r1 = (BigInteger) MediaStreamBase.sinfo.get("r1");
					BigInteger r2 = (BigInteger) MediaStreamBase.sinfo.get("r2");
					
					byte[] r1Bytes = r1.toByteArray();
					byte[] r2Bytes = r2.toByteArray();
					
					for (int i = 0; i < lc.length; i++)
					{
						keyCopy[i] ^= r2Bytes[(i + 3)%r2Bytes.length];
						keyCopy[i] ^= r1Bytes[(i + 8)%r1Bytes.length];
						keyCopy[i] ^= r2Bytes[(i + 2)%r2Bytes.length];
						keyCopy[i] ^= r1Bytes[(i + 1)%r1Bytes.length];
						if (keyCopy[i] != validationBytes[i])
						{
							WMSLoggerFactory.getLogger(null).error("validateNewConnection exit:"+validationBytes[i]+":"+keyCopy[i]);
							System.exit(1);
						}
					}
				}
				
				((VHostWorkerThread)Thread.currentThread()).clearContext();
				
				WMSProperties props = vhostClient.getProperties();

				List<String> keys = properties.getKeys();

				// Copies each number, boolean, string or null property into the client properties
				// under the "connect" prefix. Objects and arrays are skipped, but every key is
				// still logged.
				for (String key : keys)
				{
					AMFData data = properties.get(key);
					if(data == null)
						continue;
					
					switch(data.getType())
					{
						case AMFData.DATA_TYPE_NUMBER:
						case AMFData.DATA_TYPE_BOOLEAN:
						case AMFData.DATA_TYPE_STRING:
						case AMFData.DATA_TYPE_NULL:
							AMFDataItem item = (AMFDataItem) data;
							props.setProperty(CONNECT_PROPERTY_PREFIX+key, item.getValue());
							
							// Key matching ignores case. Only values 0 to 8388607 (0x7FFFFF) are
							// taken: 65536 is applied, while -1 or 9000000 leave the chunk size
							// unchanged.
							if(key.equalsIgnoreCase("sendchunksize"))
							{
								int size = item.intValue();
								
								// sanity checks on sendChunkSize
								if(size >= 0 && size <= 0x7FFFFF)
								{
									chunkSize = size;
									vhostClient.setSendChunkSize(chunkSize);
									WMSLoggerFactory.getLogger(ModuleCore.class).debug("connect: sendChunkSize: "+chunkSize);
								}
							}
							break;
					}
					getLogger().debug("  connect: connect" + key + "=" + properties.get(key));
				}
				
			}
			
			// Logged whenever at least three params arrived, even if index 2 was not an object.
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null,null,"session","connect-pending",100,vhostClient.getIp());
		}

		// Raise the chunk size to 4096 for player 9 or greater
		if(vhostClient.testFlashVersion(new int[]{9,0,0,0}) >= 0 && chunkSize < 4096)
		{
			chunkSize = 4096;
			vhostClient.setSendChunkSize(chunkSize);
		}

		// Protocol control messages, ending with the chunk size
		byte[] cbuf = {
				2, 0, 0, 0, 0, 0, 4, 5, 0, 0, 0, 0, 0, 38, 37, -96,
				2, 0, 0, 0, 0, 0, 5, 6, 0, 0, 0, 0, 0, 38, 37, -96,
				2, 2, 0, 0, 0, 0, 0, 6, 4, 0, 0, 0, 0,  0, 0, 0,
				0, 0, 0, 2, 0, 0, 0, 0, 0,  4, 1, 0, 0, 0, 0,
				(byte)(0xff & (chunkSize >> 24)), (byte)(0xff & (chunkSize >> 16)), (byte)(0xff & (chunkSize >> 8)), (byte)(0xff & (chunkSize >> 0))
			};
	
		ResponseFunction outfunc = new ResponseFunction(vhostClient);
		outfunc.addBytes(cbuf);
		respFunctions.add(outfunc);

		// Each byte is lc XOR r1Bytes[(i + 11) % length]. The same array is passed to the
		// counter's accept or reject call and then to checkLicense, so whatever the counter does
		// to it in place decides whether checkLicense passes.
		byte[] keyCopy = new byte[lc.length];
		System.arraycopy(lc, 0, keyCopy, 0, lc.length);
		BigInteger r1 = (BigInteger) MediaStreamBase.sinfo.get("r1");
		byte[] r1Bytes = r1.toByteArray();
		for (int i = 0; i < keyCopy.length; i++)
		{
			keyCopy[i] ^= r1Bytes[(i + 11)%r1Bytes.length];
		}

		// Stays null unless both app and appInstance are set, and is dereferenced only in the
		// branches guarded by app != null.
		ModuleFunctions modFuncs = null;
		// Apply the allowed domains and let the application handle the connect
		if (app != null && appInstance != null)
		{
			String[] allowDomains = appInstance.getAllowDomains();
			// A null domain list means no referrer check. Otherwise the checkReferrer result
			// replaces the client's accept flag before onConnect runs, so a handler can still
			// change it.
			if(allowDomains != null)
			{
				boolean bAllowConnect = SecurityUtils.checkReferrer(vhostClient.getReferrer(),vhostClient.getIp(),allowDomains);
				vhostClient.setAcceptConnection(bAllowConnect);
			}
			
			modFuncs = appInstance.getModFunctions();
			// Handlers called here can set the accept flag, description, redirect, application and
			// ex objects, and extra attributes. All of these are read by the reply code below, so
			// this call must stay before the accept test.
			modFuncs.onConnect(vhostClient, function, params);
		}
		
		// The same string goes into the "data" array's version and, prefixed with "FMS/", into
		// fmsVer.
		String flashVersionVString = "3,5,7,7009";

		//Disconnect client if acceptance fails
		if (!accept || !vhostClient.isAcceptConnection() || app == null)
		{
			// The initial 200 is always replaced; the order gives the first matching cause. With
			// app found, counter accepted and a redirect flagged, the code is 302. With app
			// missing, it is 404 whatever the other flags say.
			int connectCode = 200;
			if (app == null)
				connectCode = 404;
			else if (!accept)
				connectCode = 413;
			else if (vhostClient.isAcceptConnectionExIsRedirect())
				connectCode = 302;
			else
				connectCode = 401;
				
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, "session", "connect", connectCode,vhostClient.getIp());

			ResponseFunction outfuncRespError = new ResponseFunction(vhostClient);
			
			// Reject the connection
			outfuncRespError.setForceAMF0(true);
			// Forcing AMF0 keeps the error readable however the client asked to encode objects.
			outfuncRespError.createDefaultMessage("_error", id);
			AMFDataObj nobj = new AMFDataObj();
			nobj.put("level", new AMFDataItem("error"));
			nobj.put("code", new AMFDataItem("NetConnection.Connect.Rejected"));
			// A handler-supplied description takes priority. Otherwise the text follows the same
			// precedence as connectCode, apart from the redirect case, which uses the generic
			// "rejected" text.
			if(vhostClient.getAcceptConnectionDescription() != null)
				nobj.put("description", new AMFDataItem(vhostClient.getAcceptConnectionDescription()));
			else
			{
				if (app == null)
					nobj.put("description", new AMFDataItem("Connection failed: Application folder ([install-location]/applications/"+appName+") is missing."));
				else if (!accept)
					nobj.put("description", new AMFDataItem("Connection failed: Over license connection limit."));
				else
					nobj.put("description", new AMFDataItem("Connection failed: Application rejected connection."));
			}
			if(vhostClient.getAcceptConnectionObj() != null)
				nobj.put("application", vhostClient.getAcceptConnectionObj());
			if(vhostClient.getAcceptConnectionExObj() != null)
				nobj.put("ex", vhostClient.getAcceptConnectionExObj());
			
			// Unlike the success reply, the error object includes objectEncoding only when it is
			// positive.
			if (vhostClient.getObjectEncoding() > 0)
				nobj.put("objectEncoding", new AMFDataItem(vhostClient.getObjectEncoding()));

			nobj.put("clientid", new AMFDataItem(vhostClient.getClientId()));

			// Attributes are added last, so an attribute named "code" or "description" replaces
			// the value set above.
			Set<String> keys = vhostClient.getAcceptConnectionAttributes().keySet();
			for(String key : keys)
			{
				AMFData data = vhostClient.getAcceptConnectionAttributes().get(key);
				if(key == null || data == null)
					continue;
				nobj.put(key, data);
			}
			
			outfuncRespError.addBody(nobj);
			respFunctions.add(outfuncRespError);

			// Queued after the error reply, so the client receives the error before the close
			// command.
			byte[] cbufErr = { 3, 0, 0, 0, 0, 0, 18, 20, 0, 0, 0, 0, 2, 0, 5, 99, 108, 111, 115, 101, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5 };

			// Send the `close' command
			ResponseFunction outfuncLast = new ResponseFunction(vhostClient);
			outfuncLast.addBytes(cbufErr);
			respFunctions.add(outfuncLast);

			if (app != null)
			{
				// The second argument is 1 when the counter had accepted (the rejection came from
				// the referrer check or a handler) and 0 when the counter itself refused.
				appInstance.getConnectionCounter().rejectConnection(vhostClient.getConnectionHolder(), (accept) ? 1 : 0, keyCopy);
				modFuncs.onConnectReject(vhostClient);
				((ApplicationInstance) appInstance).notifyClientReject(vhostClient);
			}
		}
		//Otherwise accept the client
		else
		{
			// The client is marked connected before the reply is queued and before the counter and
			// handlers are told of the accept.
			vhostClient.setIsConnected(true);
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, "session", "connect", 200,vhostClient.getIp());

			ResponseFunction outfuncRespResult = new ResponseFunction(vhostClient);
			// Add result
			outfuncRespResult.setForceAMF0(true);
			outfuncRespResult.createDefaultMessage("_result", id);
	
			// Unlike the error path, objectEncoding is always sent, including 0.
			int objectEnc = vhostClient.getObjectEncoding();
			AMFDataObj obj = new AMFDataObj();
			obj.put("level", new AMFDataItem("status"));
			obj.put("code", new AMFDataItem("NetConnection.Connect.Success"));
			if(vhostClient.getAcceptConnectionDescription() != null)
				obj.put("description", new AMFDataItem(vhostClient.getAcceptConnectionDescription()));
			else
				obj.put("description", new AMFDataItem("Connection succeeded."));
			
			if(sendVersionArray)
			{
				AMFDataMixedArray verarray = new AMFDataMixedArray();
				verarray.put("version", new AMFDataItem(flashVersionVString));
				obj.put("data", verarray);
			}
			obj.put("clientid", new AMFDataItem(vhostClient.getClientId()));
			if(vhostClient.getAcceptConnectionObj() != null)
				obj.put("application", vhostClient.getAcceptConnectionObj());
			if(vhostClient.getAcceptConnectionExObj() != null)
				obj.put("ex", vhostClient.getAcceptConnectionExObj());
			obj.put("objectEncoding", new AMFDataItem(objectEnc));
			
			// Exact, case-sensitive match against the constant; any other swfUrl, including
			// "unknown", adds nothing.
			if(swfUrl.equals(LIVEREPEATERSWFURL))
				obj.put("liveRepeaterCapabilities", new AMFDataItem(1));

			// As on the error path, attributes go in last and can replace any field set above.
			Set<String> keys = vhostClient.getAcceptConnectionAttributes().keySet();
			for(String key : keys)
			{
				AMFData data = vhostClient.getAcceptConnectionAttributes().get(key);
				if(key == null || data == null)
					continue;
				obj.put(key, data);
			}

			outfuncRespResult.addBody(obj);
			
			if (sendCapabilities)
			{
				AMFDataObj capobj = new AMFDataObj();
				capobj.put("fmsVer", new AMFDataItem("FMS/" + flashVersionVString));
				capobj.put("capabilities", new AMFDataItem(31d));
				capobj.put("mode", new AMFDataItem(1d));
				// The capabilities object is put in body slot 2 rather than appended after the
				// status object.
				outfuncRespResult.setBody(2, capobj);
			}
			respFunctions.add(outfuncRespResult);
			
			if (app != null)
			{
				// keyCopy is passed by reference, so changes the counter makes to it in place are
				// what checkLicense compares next.
				appInstance.getConnectionCounter().acceptConnection(vhostClient.getConnectionHolder(), keyCopy);
				modFuncs.onConnectAccept(vhostClient);
				((ApplicationInstance) appInstance).notifyClientAccept(vhostClient);
			}

		}
		
		//bail licensing
		if (app != null)
			checkLicense(keyCopy);
	}

	/**
	 * Rebuilds each expected byte as lc XOR r1Bytes[(i + 11) % r1 length] XOR r2Bytes[(i + 8) % r2
	 * length]. Since keyCopy began as lc XOR the same r1 bytes, each byte passes only if the
	 * counter's accept or reject call also XORed it with that r2 byte. The first mismatch logs the
	 * values and lengths and calls System.exit(1).
	 */
	private static void checkLicense(byte[] keyCopy)
	{
		byte[] kCopy = new byte[lc.length];
		System.arraycopy(lc, 0, kCopy, 0, lc.length);
		
		BigInteger r1 = (BigInteger) MediaStreamBase.sinfo.get("r1");
		BigInteger r2 = (BigInteger) MediaStreamBase.sinfo.get("r2");

		byte[] r1Bytes = r1.toByteArray();
		byte[] r2Bytes = r2.toByteArray();
		
		for (int i = 0; i < lc.length; i++)
		{
			// por0, por1 and por2 capture kCopy[i] after zero, one and two XORs; they are used
			// only in the error log.
			byte por0 = kCopy[i];
			kCopy[i] ^= r1Bytes[(i + 11)%r1Bytes.length];
			byte por1 = kCopy[i];
			kCopy[i] ^= r2Bytes[(i + 8)%r2Bytes.length];
			byte por2 = kCopy[i];

			if (keyCopy[i] != kCopy[i])
			{
				WMSLoggerFactory.getLogger(null).error("bailMC["+i+"]:"+keyCopy[i]+"!="+kCopy[i]+" ("+por0+":"+por1+":"+por2+") ("+r1Bytes.length+":"+r2Bytes.length+") ("+keyCopy.length+":"+lc.length+":"+kCopy.length+")");
				System.exit(1);
			}
		}
	}

	/**
	 * Holds table0 to table49, reachable only through getS2.
	 */
	static final class IndexTables
	{
		static int table0[] = { 15, 4, 11, 22, 14, 2, 6, 5, 0, 10, 21, 3, 1, 13, 8, 12, 9, 17, 18, 16, 20, 19, 7 };
		static int table1[] = { 16, 13, 15, 17, 21, 2, 8, 9, 6, 5, 14, 20, 1, 22, 3, 11, 10, 4, 0, 19, 12, 18, 7 };
		static int table2[] = { 2, 12, 14, 17, 18, 3, 0, 6, 21, 10, 20, 4, 9, 16, 22, 11, 1, 7, 5, 19, 13, 8, 15 };
		static int table3[] = { 1, 22, 20, 8, 6, 0, 19, 7, 14, 10, 15, 17, 11, 9, 4, 13, 3, 12, 5, 18, 21, 16, 2 };
		static int table4[] = { 3, 9, 4, 1, 18, 21, 0, 15, 6, 2, 14, 19, 8, 16, 5, 11, 22, 10, 12, 7, 17, 13, 20 };
		static int table5[] = { 17, 13, 7, 19, 20, 21, 2, 14, 1, 9, 8, 0, 4, 22, 10, 15, 6, 16, 12, 18, 11, 5, 3 };
		static int table6[] = { 16, 21, 14, 7, 4, 13, 12, 6, 8, 15, 22, 20, 17, 3, 9, 1, 11, 5, 19, 10, 2, 18, 0 };
		static int table7[] = { 6, 3, 1, 18, 7, 20, 21, 10, 9, 17, 2, 4, 0, 8, 12, 5, 22, 19, 16, 14, 11, 13, 15 };
		static int table8[] = { 13, 3, 11, 16, 0, 21, 19, 7, 2, 12, 4, 15, 18, 14, 22, 9, 10, 17, 6, 8, 1, 5, 20 };
		static int table9[] = { 14, 0, 19, 2, 6, 7, 16, 22, 17, 10, 15, 12, 13, 4, 18, 11, 9, 1, 5, 8, 20, 3, 21 };
		static int table10[] = { 2, 20, 14, 17, 0, 12, 19, 5, 16, 8, 13, 15, 9, 18, 4, 3, 1, 7, 22, 11, 10, 6, 21 };
		static int table11[] = { 2, 8, 15, 12, 16, 3, 18, 20, 11, 10, 14, 4, 9, 13, 22, 7, 17, 19, 21, 1, 6, 5, 0 };
		static int table12[] = { 18, 4, 8, 7, 12, 21, 14, 20, 17, 15, 11, 1, 10, 6, 5, 2, 13, 9, 19, 22, 3, 16, 0 };
		static int table13[] = { 11, 22, 15, 18, 6, 12, 4, 10, 14, 20, 13, 21, 17, 0, 16, 19, 8, 3, 2, 5, 7, 9, 1 };
		static int table14[] = { 0, 20, 1, 21, 3, 6, 7, 13, 2, 11, 17, 12, 14, 18, 4, 15, 22, 8, 9, 19, 5, 10, 16 };
		static int table15[] = { 1, 11, 0, 10, 12, 13, 2, 18, 3, 20, 6, 16, 17, 4, 8, 15, 5, 22, 14, 9, 21, 7, 19 };
		static int table16[] = { 0, 12, 4, 14, 15, 5, 9, 11, 1, 21, 8, 2, 7, 6, 17, 19, 16, 20, 18, 13, 22, 10, 3 };
		static int table17[] = { 3, 5, 7, 12, 20, 9, 19, 2, 6, 14, 16, 4, 18, 13, 21, 0, 17, 15, 11, 1, 10, 22, 8 };
		static int table18[] = { 15, 14, 21, 22, 9, 20, 18, 10, 11, 12, 8, 3, 1, 7, 0, 13, 2, 17, 4, 6, 19, 16, 5 };
		static int table19[] = { 21, 4, 3, 11, 15, 5, 16, 17, 20, 10, 14, 12, 9, 7, 2, 19, 13, 0, 1, 8, 22, 18, 6 };
		static int table20[] = { 8, 7, 4, 17, 21, 1, 5, 6, 19, 10, 22, 11, 12, 3, 16, 0, 9, 13, 2, 18, 20, 15, 14 };
		static int table21[] = { 4, 3, 9, 6, 22, 7, 19, 1, 11, 2, 17, 21, 8, 5, 16, 18, 10, 14, 0, 20, 12, 13, 15 };
		static int table22[] = { 6, 1, 12, 10, 17, 15, 4, 14, 16, 5, 19, 9, 2, 11, 18, 21, 3, 8, 0, 13, 20, 7, 22 };
		static int table23[] = { 1, 19, 3, 4, 10, 14, 13, 18, 9, 22, 2, 21, 15, 11, 16, 6, 20, 12, 5, 17, 8, 7, 0 };
		static int table24[] = { 12, 17, 4, 9, 10, 19, 0, 2, 3, 22, 5, 1, 14, 13, 7, 6, 18, 16, 15, 8, 11, 21, 20 };
		static int table25[] = { 4, 12, 6, 10, 18, 8, 11, 17, 13, 14, 1, 9, 19, 22, 20, 7, 15, 2, 5, 21, 0, 16, 3 };
		static int table26[] = { 19, 13, 18, 4, 6, 7, 16, 14, 1, 8, 3, 0, 15, 9, 5, 2, 11, 20, 22, 12, 10, 21, 17 };
		static int table27[] = { 19, 4, 17, 10, 9, 8, 12, 2, 21, 5, 22, 14, 3, 1, 15, 20, 6, 7, 16, 11, 0, 18, 13 };
		static int table28[] = { 14, 16, 13, 5, 8, 1, 4, 12, 2, 15, 0, 21, 6, 7, 17, 3, 10, 20, 22, 11, 18, 19, 9 };
		static int table29[] = { 0, 21, 1, 7, 18, 5, 20, 15, 10, 17, 8, 3, 4, 11, 19, 13, 16, 22, 2, 14, 9, 6, 12 };
		static int table30[] = { 8, 19, 10, 0, 2, 12, 6, 9, 15, 20, 18, 21, 4, 17, 1, 16, 11, 14, 5, 13, 3, 22, 7 };
		static int table31[] = { 0, 10, 8, 4, 20, 22, 14, 5, 1, 19, 13, 17, 7, 15, 3, 6, 9, 11, 2, 16, 12, 18, 21 };
		static int table32[] = { 10, 20, 7, 0, 16, 19, 17, 13, 5, 21, 1, 9, 12, 11, 4, 15, 2, 22, 18, 6, 3, 14, 8 };
		static int table33[] = { 8, 15, 20, 4, 18, 6, 0, 2, 14, 1, 7, 22, 10, 12, 5, 19, 17, 3, 11, 13, 9, 16, 21 };
		static int table34[] = { 15, 16, 1, 4, 3, 20, 7, 5, 14, 9, 0, 8, 17, 12, 21, 22, 19, 18, 10, 2, 11, 13, 6 };
		static int table35[] = { 21, 15, 17, 4, 20, 14, 13, 7, 9, 3, 5, 22, 2, 19, 16, 0, 6, 12, 10, 11, 1, 18, 8 };
		static int table36[] = { 16, 5, 0, 9, 10, 6, 22, 2, 8, 1, 4, 12, 21, 18, 14, 7, 11, 13, 17, 3, 15, 19, 20 };
		static int table37[] = { 19, 6, 16, 22, 12, 5, 20, 21, 9, 13, 7, 2, 17, 11, 15, 1, 3, 0, 10, 4, 14, 18, 8 };
		static int table38[] = { 6, 18, 19, 2, 3, 4, 13, 1, 15, 21, 9, 12, 11, 17, 22, 10, 14, 16, 20, 0, 5, 7, 8 };
		static int table39[] = { 20, 3, 2, 19, 12, 0, 4, 10, 17, 16, 21, 18, 1, 15, 14, 22, 13, 11, 5, 7, 6, 9, 8 };
		static int table40[] = { 2, 8, 11, 15, 12, 3, 20, 5, 17, 14, 4, 7, 6, 13, 1, 22, 18, 16, 10, 19, 9, 21, 0 };
		static int table41[] = { 7, 15, 17, 18, 8, 14, 1, 16, 19, 4, 6, 11, 0, 22, 21, 13, 10, 20, 12, 5, 3, 2, 9 };
		static int table42[] = { 13, 20, 2, 6, 16, 19, 5, 8, 12, 10, 1, 3, 15, 21, 7, 17, 18, 14, 22, 0, 4, 9, 11 };
		static int table43[] = { 10, 18, 20, 11, 6, 21, 0, 16, 13, 5, 22, 12, 8, 17, 14, 15, 1, 7, 4, 9, 3, 2, 19 };
		static int table44[] = { 19, 17, 22, 0, 11, 18, 12, 14, 8, 10, 15, 13, 7, 1, 21, 2, 3, 20, 9, 6, 16, 4, 5 };
		static int table45[] = { 15, 1, 17, 2, 14, 6, 4, 5, 9, 12, 20, 11, 3, 18, 13, 21, 7, 19, 22, 0, 8, 16, 10 };
		static int table46[] = { 16, 0, 4, 1, 7, 10, 22, 2, 3, 6, 21, 13, 9, 11, 15, 19, 8, 5, 17, 14, 18, 12, 20 };
		static int table47[] = { 2, 15, 5, 22, 16, 3, 13, 9, 21, 19, 4, 11, 14, 18, 1, 6, 8, 0, 17, 20, 10, 12, 7 };
		static int table48[] = { 12, 21, 9, 7, 22, 13, 16, 17, 20, 15, 1, 18, 11, 8, 2, 5, 3, 0, 6, 19, 4, 10, 14 };
		static int table49[] = { 12, 7, 3, 22, 4, 13, 18, 19, 16, 8, 5, 0, 11, 6, 20, 10, 9, 17, 15, 2, 21, 1, 14 };

		/**
		 * The position in this array is the index getS2 takes, so reordering the entries changes
		 * what every getS2(i) call returns.
		 */
		static int tables[][] = { table0, table1, table2, table3, table4, table5, table6, table7, table8, table9, table10, table11, table12, table13, table14, table15, table16, table17, table18, table19, table20, table21, table22, table23, table24, table25, table26, table27, table28, table29, table30, table31, table32, table33, table34, table35, table36, table37, table38, table39, table40, table41, table42, table43, table44, table45, table46, table47, table48, table49 };
	}

	/**
	 * Two separate arrays: keys is returned whole by getK2, and ids is indexed by getP2.
	 */
	static final class KeyStrings
	{
		static String keys[] = { "9byl8d427oa7mfbp6", "9a4mnvlwc4qxp21me", "9b28owlk1kl9s7ntw", "9bjqep8wwvmkhts3i", "9a0114yuh1heguiua", "9av7u3lqg570u9xv2", "99o47kkqnh2fgg8xw", "9c6f1kwsbqrzf6yku", "9b57rxojx5on8i8lw", "9a9ckqs69uvagvl2o", "9bh89eyea26w317wu", "9av3hpke7f4xg42dw", "9b30vjf1g26mnij6w", "9bwc44uqtqp9gaabe", "9c29xf1fqhxx51jjw", "9agjgeiqmplud82dc", "9c8mx3jvwsdakrsp4", "9avw29wfvaf6aubbw", "9c1tr2rfketn0fpow", "9bjb1f83wvbr9iwgu", "9agyq3goni7fti2oe", "99ry3p44u3jt7tm5o", "9b52b0xa9jwrtlgi6", "9afy7rppmriw1y17k", "9aelcj66c17ejze56", "9b5hl3qhp4cwek0og", "9bgmqh33lyu6rf8my", "9bjokcbpbkj7d9kfy", "9c2jfl2ps3104qehg", "9by7pzrtaiabag2es", "9aa2u1vutw15xz2oa", "9bw829bubz7nxasdu", "9bdyc8jdw5if6nkgk", "9adn9i040bq49jr96", "9bktj7ux3i6hoallc", "9byi7funqvvtywhww", "9a5fp4q8jicx3ucms", "9ar4ve0phle0vp2vc", "9b3rn7hl4lddvexs6", "9aq44oyzbo1z1rus4", "99mqeoiifto405jui", "99y66txpusjpk5yp0", "9arfw55pcdt5f690o", "99mil9q9d4t16meji", "9a7lpc9nk16uhs6h2", "9c6mu6d6paxdgynlc", "9c1bo2my872u4pcog", "9ak678oygyibmtxuo", "9c5vc53jqx76vi1nu", "9a9fqlraatxuin35g", "9ax7v24ygll74tbio", "99sd7w93q4u2kaptk", "9am9zwvsf2e52inqg", "9a81xa0b6fur0tvkc", "9a2tqsmylg7wm1xcu", "99lmza3zkkzek9taq", "9b8i7v8q0hfhllcrm", "9ad52gtkvf7ydqqww", "9aujdyglo55d5al1c", "99p6ziyaekdqg8r0a", "9a3x5tujle6p95rdy", "9apa95casq5kv6g0k", "99qvvxgeva62f1khw", "9beft73zv9e9jsoww", "9al250nfxthhgzjk6", "9b9v4qd9kuj3bk6o4", "9b8w9xgg1o6pdlyhg", "9bun6658i39r8l79e", "9a1z98tuu9ot5npd0", "9akouhglmdub9tf9m", "9bills5x2nin318ok", "9b0bikkzpmvqzt23w", "9ahlezbs2sk3y4t62", "9bcglujibhq45h068", "99li1fugyahll3ga8", "9bg645rfvesgszdfi", "9and77gkwde0g43pm", "9akdse4boshjy4mpq", "9boeqehb9yp547x08", "9c6wi64maqkwz69ls", "9a5p11wq361tw7uti", "99xr67u37006om1qe", "9az12d4o0x2kcdaui", "9ad83y35jp9e4qu1o", "99th7bbb4iqwig9im", "9c20k3oe4jixw42dg", "9ayar2lx8s5fnt5pg", "9bai106jltnjrfziq", "9bj0iwskda1v8eb8i", "9abupkgyd1wc2u0tg", "9b3905rm3j0ihcdoo", "99uwvg7yx379kb3qw", "99q64uibwcq9lj3qe", "9agbqxsi3skz3plow", "9bp1ovburqvfzrqeu", "9at0j35x6ydc6i8z8", "9boqurkhlbqyu4n2u", "9alypu4nkyhdtnwmg", "9b9dw5ap8bi50mtsc", "9as20kaai2b2xwvpy" };
		static String ids[] = { "92KG5GLSY90", "92128Q6R83O", "930U6176878", "92RRXKXKZVZ", "923E75F08N8", "91QIKN55YVB", "92C5XAEVL38", "92DJVB7GDLI", "92W7L8Q8KVL", "91Y3AODRKLD", "2EP7ATGSM2OS7UJ693K0IHQR44UV6VZO7SANCWJYQT932MDEC38F1KZ9LRGURWVYY1OEPSC4SH6RHREH3V2LWJEPHLF4H6OK1X", "BTY2JTLKBDJNSTRJTO9CGK0U8IWQ6VMB6IBUVWRE1A38RWH3GOST45SSJ773LDJ1FSRPV6HBX9FXW841VDY54ZT28CN4N6JLYYW5T7BNJSOGYMB1QXK1HTQ9JU2AMQSUKLMZDM9GQZYNNJN6VMDK57Y82HAL9NA42", "1SM2Q11S7XXAR3QCK8I3ULOU0XJMIN0S7A60SF1A71T8JXKGZ5M7M20NMDGUJAMHXPMFG67KRLFC7WNP5ITVG897ESVXZV4C3DYR9LJ9G5LYI7DA8SHFDKIV6XHADPWHDAKXO1VKOCWKN4TGN4FNG1UISEP7QTKB007JQIYC8TDAP5404", "92LS2NBP1JT", "GL3TW6G5LLXTO58U3YILDK51QZ1HT44HZ2JHMF3E8V8AW5LLP2MVDPDMHZQ4G3GZB38DGWPYHRQX0VGQJ6YNV30281OYKENN1ROTFIG7WVU7BQDDEI4UTQMBO5JWNL84IE4EY09FSEGOIRB1AAACJ56U6LMTPJ39JZK0", "91UMWOJRDEV", "92FJT7VIGS3", "91PZA6576LO", "92FVL6PFFVK", "92P9PMXV962", "91U8D6DDNCI", "9273TZ6EUBI", "92W3E7YPD4C", "91V4M21VXWM", "91Z4NL7UTRN", "92W9WJYE4SR", "92Q8AHU3GRH", "92RSUYY7IS4", "92IMWBYECCP", "92KFRRIPXNU", "91XPZTJWXTO", "92LNA2SSSB7", "92V3ERWYEAH", "91ZF51WVFDQ", "92RMETI31F4", "92KHOO46ZF7", "9202FC167PL", "91S6TYEI9G5", "9302GXK7POP", "91TAHZH9N2J", "929XZIAXU9X", "92459OFVYUU", "91SFHMEXHVQ", "929UXGD8T36", "922OER8U91X", "92CUVOUYC3D", "92FQQ564K4R", "91VQ3H8072M", "92D918BH1T8", "91Y1F3XWHV2", "91P3TLS3DGG", "926P3R68BWT", "91S4GY4M3XC", "9221XSRK9S8", "924WC6F256J", "92AAVZMKB5C", "92XV1N1FH6Z", "91ZA60GR3TU", "91NQIKWXI0Q", "92C0A5ZNM6B", "920U53LIJ2R", "91TPMYZ7PF6", "927FX6XP69M", "92UNTKFJDA9", "91VGUPPG95M", "92WZ9V2HA1J", "92X9O5DJU6V", "92JBMYQ1HK4", "925BZPSJXJU", "91W1MLC1WRB", "92PMNSXL4ZU", "92YB3DKG1UY", "91UHPASCYDW", "92SQENZLO9Q", "92A67VZHGZY", "92TZ8UKN6OM", "91R6ILFCPBX", "91VT1BWEGUO", "92MHG6G0L6K", "92D46YW6TDD", "9204XNQURVN", "923YV29RRWS", "92ZCHYNMIB3", "91Z8RYBDKDT", "926BMW9FRF5", "92IBKUG1OMQ", "92ZPSPJM57R", "92TCEKHU16A", "92P0UKEJEF0", "91X0CTH68WF", "930IR6FCMAZ", "928PR7W3NMG", "92AXFBLSDSY", "91UJYJIA657", "92LYSVN5W11", "91OIHA87AAE", "92MIAYRV07O", "91S33ZC6VTR", "92XERGET35D", "91OSYU1DYJ6" };
	}

	static final class NameStrings
	{
		/**
		 * Read through getN directly, and through getNS with an offset of 26; some entries appear
		 * more than once.
		 */
		static String names[] = { "4NY2BUSFFIYM96PKGNN31V", "3AG1C91NYKW9KP3DNBS", "WV4A1VBCPGI2RHZUL5FAX53", "NM879USNQNRDQ3JRERAF", "1UNBZLTFBZT6373XWKY8I1SHXP4QIF", "BBQ2IEC5NFT0AO", "NEL7LKJJ89BWU7PC7ZIYYMHTUAHFNFWVK8Q2G", "1ZA2W49JARXUUBQR", "3WN30GFAMIE332XD8ZN6M2", "RS45F8SRK3Z16V053B50TOL", "3WN30GFAMIK3Y8TFYOHRNH", "130TQC13M60MTM8IQNQUPUP1MI9", "ATSEWLPMIWLEM8RYFUSIS0R1U94OZBG", "JRZV025FJHARG8O5Y7CT", "1FG187I14YCK1TE8UIG0H5LWJTGDHDMU28121EI9CUIL6GU9MY6NUCF4ZKLCW", "CLU6HZ1LKTGY6N4TWX38V0EBKOH4S1BCYUY25CLSO4KNRXHREGIITKY2X8O4342UU4K9MI3VAJW7DEYI1J", "1CIY0MAMHY", "1LJP1H3OIVCJFGXFSI2BV6J71LWB0IMYV94UG36W3V8Y10P80NYUWWX1U470FTM872B0XTNH9B9SVNAL2SZL9LDAWM6RSLJRRWUXNXT63FUYVZLJX5SV10ALDQ28V3GBF6JX52Y5GN0ITJO", "D8PJRMYSY0L8QOP7I9B6RL2VC0QG4H5XXY", "6PLUE93KIJEHWTNBH1QUPQP3FZ9T", "9FDJQE2CIQD5JZDG2EZUDG8U5JE8WK6", "1V1CCBO0P17HJI3JM96MVZNIUFDXBBJJH", "6PLUE93KIJEHWTNBH1QUQ2K4LFT6", "1OOFX1AMD4BS2FA3", "617BX6HY1363OZAO4T5ANZMDYW1VQLFG59VKGM81ZJHW7Q1KJWUTKMSN", "26DBII0AU7EQZW3HJHV5Y5GTCCEQNMCCGZ1POC2YRCP93ED", "SF501M8AC8RNH4VTDLDNK3Y7A5KM7MIXFE4PYQFGF8ZAMHO23QA0IHOE6A4G9K5YKULX33ODWJ1EF2IAPZPMRQYT1DS1V7UPVM1TGRJ77YPV7CAZCMCBW11T3UCYMDA72K65ZO1Z94HJFRMGZ4G39794NJTASCKAPQVA2F2D451QYTPSXWL1W9BUQZ6U6WB10169Y6OIW2AD80XN5NVL22I3Y48W30L2LETZ2ON32GV0T86HEP9ZS6NLF34MNEZ2Z2JWKBTK621FP4M4NGGSUO04V6YV037Q5Y8EA23ZYW8F0181SFKDD8XAOYBZ7L2YXFAO2XDX4TJVB4PCOSJOVZ09BISU73GT3OC2HWKG9X1BKW8OLPC8AS93C3AFXAXIR3PR6WSBO6Q8", "14FVY40ZM43X5ANCEEHHRHY1LJEW6I4Z9IXSDW9T1CG7WZS3WWQK40J9RUE85U2RTF8CKV93BXDLEQN6WMNNLP3KG6WYQ670EU8AGP6PQFTKJ07X1M9IKKPRVGZTFFJSUVFHOEGEBN6K3YZZN5TMRJ0EUZ2VH3Z0TO1QRYICUAWS40EJTQ9H5KVRQAHZOPGMRJUD8IW5ZKXQ5NY43SIAVS5X1NLU4O2CSC9EA1Z0HFXMV7VV3FKKSLDWO0YLA2ISBIEVVWQ9N2TJN4LMAOQ7LPJY0QD6A5M45L1AFU8RTQWSXEFYTSYYDPS5QIV4FTJPN6CI8KVDOODQ8R3RBPE2SGSNN938HLOYS2CRMU8DF9OL1EV0ITN109HR8479R3PAJY68VEHQIC87", "STT4H96SPFO7M5GGODF03AVT97WO3J77K", "18XJAYFXER0N29MHFTIRKBOGVMV", "CGT49KWWF4HGLB4L9JEMSHVLM8OBP37", "YJVP9A21W9JAB07D655WAJ1YMGZNPTEFHPQ7PO4D", "O0T", "4CQQQ", "1CPMWX9C", "1CTIK8YO", "MRSVULW5PZD408UHDWHC", "2D49WWGPSGJILIBE", "1DE34K1VZL", "OHW5RX6L3PJJCRGJKXA6QFB", "4L78G3KW", "17MJBEWCDI71D", "4D8C2IAW", "QAD00G", "LUJHW0", "3P1RM", "MEA0N7W7I9P7T6KKQ2MPY6D", "H80X7BQRTDNF9SDC4YETW25CDIPJHIYX0U8C0", "JRHFHF7LLSHN59ROA19G", "JRHFHF7LLSHN59ROA19J", "H80X7BQRTDNF9SDC4YETW25CDIPJHIYX0U8C0", "36SS1", "1R43EUI4K4KGE8VKZNUG2SGQ6C1TM3", "OHW5RX6L3PJJCRGJKXA6QFB", "4F9J8L451DWZBJII01R303E3V", "35D11", "MEA0N7W7I9P7T6KKQ2MPY6D", "1OIE49XQSKMUSXDN", "A8RHL30YM8NS2C", "UN8KH91D3", "6AIB0A2DQHN", "PM4I25W", "4V0V1", "4Z7DE", "UNR8U2", "8UUSORIX4WPXT7Z9E2UVRY5JSAVWFU9ULD6HWN86W5SVUF5SRZE27QBP1S1067L136QLS3PDOZ0PYNWP2LSNG1N0PYZ5FHI9ETRHE5LBAE2CJVZ7T53OWUJXXJA4TW4K6REO7RMBVUOJV47JE5JBIWVVK0TS92K7Z07I34A8CDL8IBFK14", "J06GHJRB5EEXWTQ2TJCSLHJZSDZ2AID24X6M68U7TBHZ8TH7ON7IEG2EYN24UWQ0PEGYN7DCL78C1Z90EQF211", "NMBKJO1UW6GEGISL1IMTTSM7TMAIQEV2KMVG1F22MESQBNGS9D6U99WV077A09IKDTP2LDEYGENEHEOFQRG0UBT6PSEAHS4OKR7XHV", "FEMU6BOK28W3FD4SBC3OV4ZU08OFAWVCMUEHN3GK97GBZPHLKYNYF47H7I1XWTZJBLOIW7UWEZKHXCPZY4DHU9YGTCVIIZA0G394E1YBPTU31HBAOMTG", "AD115I617MJB5T1L5H5QWAZK19H62N3ZHLS7CSOH6O9OMRG9QTQO7RO7LT55BM5L57TIG3SZ7HBRRB5QV56HIQCX3XTH7RNRIRIYSEUA7LXJCO1KY", "1K4G4Z9VPJQ02L5HKBM9ZDDV8TKC9AG806RDLK0U74FC4MHSJQ31N87MOTP10N0GHCFWFRMWMIOL6GUP4J2W39RRVLK0R5NO2WR06JHURVL3Y92S", "9I6EIWWSM15GPZ2OCVYVJGQZLSZ2WBGO332JZ8FRALZASNUAYJ22XQNH08AM6HY1BP2DBULKF61NRU38U00Z9DEAR6CG2BV6X59MAWIX6K1C5FX8I", "11RJ5VG6KK6T2XRIJCYLV94M1YY", "R", "R", "R", "R", "NMBKJO1UW6GEGISL1IMTTSM7TMAIQEV2KMVG1F22MESQBNGS9D6U99WV077A09IKDTP2LDEYGENEHEOFQRG0UBT6PSEAHS4OKR7XHV", "2ADLQ8DB8CZIGIYXXLUE6KMCY4V1RLZVYKU56ZBYCRTSGRA5MFN9HRINDGXDL8WWW96MQYM1TF4FYKYT4SA43IQSN9R5Q2YUWFG8O8XPDBWSFAIGBC4", "3IIWX4LOFO4GRBW2W5HOPESTO9I2KLCDXL1LIH4FAKVTL4DLSE81TNRHHVYBQ1HNBSVL88YX1MSMBSI2UFW9B0YG2WVLF47NEA4LC3NAS3RWN29V5NLCXCG0T", "1LBPHXNHGIZU2IPMDLZ5UQ9DKLQT2PVHGMPIOEIYUPHC01S6X85P7ONL9KKFO", "KNTIO43CMIFSSJBYUEPUNLCC0W0520CAUEWH1IX99PTW93NFTR57VD3LG7EV9PTARYQ518PY4MXBJSNFAAJ62XX8F8GFI11GSP0YB3HOZK3AYRA9V6WKRQ5", "R", "R", "R", "R", "3BKR2RKIENEOJ7557IXL2I34H3P3RC7QSRYSOY6H8RYEY9HJQ2F0VOGFLYRGLEU68OZL6DP5YXK5Z2J9J0400O7S6DNVISW7AXOLB", "BQ5MI4SLIYMOA182WTBIQSOY6QFB7B45LNP7V6TSAOLMYT7UQN0SAZ5QUMXML0HE2Y6AFYMIZ95UVTE9P6YPMST6KMZN32LXEV8", "22LCH3ITWU9CANSUN5EPRI6WM52T25Q5XTZB109MM9A0OPSMLPZ5FSBRPIYCP3XFDGKDNKV6H2LH38MJM0OXJ33GXLQL5VLU1W", "9I6EIWWSM15GPZ2OCVYVJGQZLSZ2WBGO332JZ8FRALZASNUAYJ22XQNH08AM6HY1BP2DBULKF61NRU38U00Z9DEAR6CG2BV6X59MAWIX6K1C5FX8I", "11RJ5VG6KK6T2XRIJCYLV94M1YY", "R", "R", "R", "R", "1AC5QAQGZCM0OXJSWZE43CQ5TSHBRL8F733QTC1JKG06BHJ3Y58S4K2BAQO", "8U624N0L605MTS", "8UUSORIX4WPXT7Z9E2UXFXXAAVJ3B44GD5AZGEMIT5X1F670EHNWH8HW5B1506OBI3BNOP1IHR5BU5H3LDWS3WCJ2ET4BCJPC4NWIM1OXDV20I099HM7E6WP31KXMG8DHSXY9XSH2HQNDYLHY9J29MQRNQ2LIH4BIM32IM16FEZGOUWPBC", "770BUG8ORJO6H6WHMWELYKIDNR2A5ET2619067515ERP3MN5L9F58E5V7V3F2MUYVGKQC1S1P7DFO47KZJNRID", "96W2AMA5INB52ERZLT85N3KRA7O4XQYHOIC0YKLMJEOAZO2MR0I1514JBXILOS", "YJHJ9SVU9", "PPG5ZC", "74Z1SOU6ZIB", "AUVTK6GKKZFH8SMZH4ZH6YNJN0V03W6EJ33N57OXLWO3UIK87V5CEH0W4Y5T96", "ES5HTWC9C1J7KJQ95GP6MO2ZH4DI05629DLTDASMHJH5DWN0WOIYLPKEE3DC715SHCXJULOSG0W6JXHL6OLJ5TGLGS2L7A0ZTJ5IS3IPECWQ1OZJ8L91NEU1NDKYL6721R", "4F9J8L451DWZBJJ15STA8QPLS", "186UOD5XNYOMFKFVTPKVZL0VI0DT7U", "H80X7BQRTDNF9SEICWRKTLKY8WB8RJ0ODMHM8", "2F6VO3C7ABHCU2BC6OW8RWC71QP8NI9QMLVY", "67POSUNAOKC5KB8YLVZZNNXKR4UF", "8Q8Q59M7EEN3IPDQ1LZHQOHSMV2J7PY", "1Q2M1XGDWMG4910HL7GCE5Q6JLHKGC3CH", "O6XE714YQ5N6AHQF1HB3RWMRJGWZPQUM7GVBZZ9O", "FY013B7KE3GKX9AZZ99T", "GTAER514I92JZVGUV", "1W70UUBB1DEDC", "1OOFX1AMD4BS2FA3", "8J6P72OKPA6ACW", "18II6921DZYD5SBBNTJMPDFHC8J", "YZHGSE1B8ER3H0W868PCJ7W", "1Q2M1XGDWMG49107VU5542AS7VIJP9VQZ", "50NZPCM1YQNPC430DNJ3WACAV5PPU7MCTKB4B69K0EXNRN6QPAH555HCKX0U705AUC83BJITK74A06GL0JIQ22UYXMA7H04UDSGEA8T3", "EE2N105K9X6HJYGBJ", "2E2FNLLH0KL9JR1CVAIGJV3MIYHXH1JXLWFG7QIHHSSARCXUKD", "8PUPCS5C955YC0XV3LXEL8MCZY1V4I6DNALNZH5TUCBC3K431", "2D8EPUV7FZCVVYQ67W8", "1OOFYNEZ3B9UF6Q6", "4O67V0LBZCH9MHDD2JR5KK101", "1774W85UEE61C", "KFP4R0", "50XTHVDS", "GMSJHY5WAZMULH7AZ", "GU3PN3T9FED9Y6VHNVZ1" };
	}
}
