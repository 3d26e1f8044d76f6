/*
 * Serves one RTMP connection, fed by handleBytes with each batch of bytes read from the socket.
 * The connection moves through three states: it waits for C0 and C1 and answers with S0, S1 and
 * S2, then waits for C2, then decodes chunks. Unused bytes are kept in pending across calls and
 * state is kept per chunk stream. Each complete message goes to handleMessage. Command messages
 * run through ModuleCore for connect, or through the application instance's module functions for
 * any other name. The responses the client has queued are then written back on chunk stream 3.
 */
package com.lanteza.wms.request;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.server.IConnectionAdapter;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * RTMP on the host port: the simple handshake, the chunk stream, and the AMF0 commands, which run
 * through ModuleCore (connect) or the client's application instance (any other command).
 */
public class RTMPRequestAdapter implements IConnectionAdapter
{
	/**
	 * C1, C2, S1 and S2 are each this many bytes; C0 and S0 are one byte.
	 */
	public static final int HANDSHAKE_SIZE = 1536;
	public static final int MSG_SET_CHUNK_SIZE = 1;
	public static final int MSG_COMMAND_AMF3 = 17;
	public static final int MSG_COMMAND_AMF0 = 20;
	public static final int RESPONSE_CHUNK_STREAM = 3;

	/**
	 * The handshake states only move forward: C0C1 to C2 to CHUNKS.
	 */
	private static final int STATE_C0C1 = 0;
	private static final int STATE_C2 = 1;
	private static final int STATE_CHUNKS = 2;

	/**
	 * What is known of one chunk stream: the last message header, and the part of the message
	 * being received.
	 */
	class ChunkStream
	{
		long timecode = 0;
		long delta = 0;
		int length = 0;
		int type = 0;
		boolean extended = false;
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
	}

	private IVHost vhost = null;
	private Client client = null;
	private int state = STATE_C0C1;
	/**
	 * Bytes received but not yet used. During the handshake these are handshake bytes; afterwards,
	 * they hold the start of an incomplete chunk.
	 */
	private byte[] pending = new byte[0];
	/**
	 * The RTMP default chunk size. Only a Set Chunk Size message from the peer changes it.
	 */
	private int receiveChunkSize = 128;
	/**
	 * Keyed by chunk stream id. Entries are created on first use and never removed.
	 */
	private Map<Integer, ChunkStream> chunkStreams = new HashMap<Integer, ChunkStream>();

	public RTMPRequestAdapter(IVHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * Hidden strings are not decoded: the string comes back as it is given.
	 */
	public static String fN(String str)
	{
		return str;
	}

	/**
	 * Hidden strings are not decoded: the string comes back as it is given.
	 */
	public static String fS(byte[] key, String str)
	{
		return str;
	}

	public void handleBytes(IoSession session, byte[] data) throws Exception
	{
		// One Client is created for the connection, from the remote IP, the first time bytes
		// arrive.
		if (client == null)
			client = new Client(vhost, ((InetSocketAddress)session.getRemoteAddress()).getAddress().getHostAddress());

		if (state != STATE_CHUNKS)
		{
			append(data);
			// C0C1 and C2 are checked one after the other in the same call, so if C0, C1 and C2
			// arrive in one read, both steps run at once.
			if (state == STATE_C0C1 && pending.length >= 1 + HANDSHAKE_SIZE)
			{
				// The reply is S0 (version 3), then S1, then S2, for 1 + 2 × 1536 = 3073 bytes.
				// S1's first 8 bytes stay zero and its other 1528 bytes are random. S2 echoes C1,
				// which is pending from byte 1 to byte 1536.
				byte[] response = new byte[1 + 2 * HANDSHAKE_SIZE];
				response[0] = 3;
				byte[] random = new byte[HANDSHAKE_SIZE - 8];
				new Random().nextBytes(random);
				System.arraycopy(random, 0, response, 9, random.length);
				System.arraycopy(pending, 1, response, 1 + HANDSHAKE_SIZE, HANDSHAKE_SIZE);
				session.write(ByteBuffer.wrap(response));
				consume(1 + HANDSHAKE_SIZE);
				state = STATE_C2;
			}
			if (state == STATE_C2 && pending.length >= HANDSHAKE_SIZE)
			{
				consume(HANDSHAKE_SIZE);
				state = STATE_CHUNKS;
			}
			if (state != STATE_CHUNKS)
				return;
			// Any bytes after C2 are the first chunk data. pending is emptied so that
			// decodeChunks, which appends its input to pending, does not see those bytes twice.
			data = pending;
			pending = new byte[0];
		}

		// decodeChunks has already consumed the chunks of these messages, so an exception below
		// drops the remaining messages of this batch along with the connection.
		for (AMFPacket message : decodeChunks(data))
		{
			try
			{
				handleMessage(session, message);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).error("RTMPRequestAdapter.handleMessage["+client.getIp()+"]: closing the connection: "+e.toString());
				session.close();
				return;
			}
		}
	}

	public void handleClose(IoSession session)
	{
		// Only a client that completed connect has an application instance to leave.
		if (client != null && client.getAppInstance() != null)
			((ApplicationInstance)client.getAppInstance()).removeClient(client);
	}

	private void append(byte[] data)
	{
		byte[] buf = new byte[pending.length + data.length];
		System.arraycopy(pending, 0, buf, 0, pending.length);
		System.arraycopy(data, 0, buf, pending.length, data.length);
		pending = buf;
	}

	private void consume(int len)
	{
		// len must not exceed pending.length; the callers only consume bytes they have checked are
		// present.
		byte[] buf = new byte[pending.length - len];
		System.arraycopy(pending, len, buf, 0, buf.length);
		pending = buf;
	}

	/**
	 * Reads the chunks of data (after what is left of earlier calls) and returns the messages
	 * they complete. A Set Chunk Size message takes effect for the chunks after it.
	 */
	public List<AMFPacket> decodeChunks(byte[] data)
	{
		// Repeats decodeChunk from the front of pending until a chunk is incomplete. It then
		// consumes only the whole chunks, so a partial chunk stays for the next call.
		append(data);
		List<AMFPacket> messages = new ArrayList<AMFPacket>();
		int pos = 0;
		while (true)
		{
			int used = decodeChunk(pos, messages);
			if (used == 0)
				break;
			pos += used;
		}
		consume(pos);
		return messages;
	}

	/**
	 * Decodes the chunk at pos of pending. Returns its size, or 0 when it is not whole yet.
	 */
	private int decodeChunk(int pos, List<AMFPacket> messages)
	{
		int start = pos;
		int avail = pending.length - pos;
		if (avail < 1)
			return 0;
		// The top two bits of the first byte are the header format and the low six bits are the
		// chunk stream id. For example, 0x03 gives format 0 on stream 3, and 0x43 gives format 1
		// on stream 3.
		int fmt = (pending[pos] >> 6) & 0x03;
		int csid = pending[pos] & 0x3f;
		pos++;
		// Id 0 means a one-byte extension, so a next byte of 5 gives stream 69. Id 1 means two
		// bytes, low byte first, so bytes 5 and 1 give 64 + 5 + 256 = 325.
		if (csid == 0)
		{
			if (pending.length - pos < 1)
				return 0;
			csid = 64 + (pending[pos] & 0xff);
			pos++;
		}
		else if (csid == 1)
		{
			if (pending.length - pos < 2)
				return 0;
			csid = 64 + (pending[pos] & 0xff) + 256 * (pending[pos + 1] & 0xff);
			pos += 2;
		}

		// Format 0 has time, length, type and stream id (11 bytes); format 1 drops the stream id
		// (7 bytes); format 2 has only time (3 bytes); format 3 has no header.
		int headerSize = fmt == 0 ? 11 : fmt == 1 ? 7 : fmt == 2 ? 3 : 0;
		if (pending.length - pos < headerSize)
			return 0;

		ChunkStream chunkStream = chunkStreams.get(csid);
		if (chunkStream == null)
		{
			chunkStream = new ChunkStream();
			chunkStreams.put(csid, chunkStream);
		}

		long timeField = 0;
		// Formats 2 and 3 reuse the stream's last length and type.
		int length = chunkStream.length;
		int type = chunkStream.type;
		if (fmt < 3)
		{
			timeField = readInt(pos, 3);
			if (fmt < 2)
			{
				length = (int)readInt(pos + 3, 3);
				type = pending[pos + 6] & 0xff;
			}
		}
		pos += headerSize;

		// A format 3 chunk carries an extended time only if the stream's last header had one; for
		// format 3 the value is read past but not used.
		boolean extended = fmt < 3 ? timeField == 0xffffff : chunkStream.extended;
		if (extended)
		{
			if (pending.length - pos < 4)
				return 0;
			long extTime = readInt(pos, 4);
			if (fmt < 3)
				timeField = extTime;
			pos += 4;
		}

		boolean newMessage = chunkStream.payload.size() == 0;
		// Each chunk carries at most receiveChunkSize bytes of the rest of the message. For
		// example, a 300-byte message with chunk size 128 comes as chunks of 128, 128 and 44.
		int chunkLen = Math.min(receiveChunkSize, length - (newMessage ? 0 : chunkStream.payload.size()));
		// Nothing is stored in the chunk stream until the whole chunk is present. A chunk that
		// returns 0 is parsed again from the start on the next call, so an earlier commit would
		// apply its time delta twice.
		if (pending.length - pos < chunkLen)
			return 0;

		// the whole chunk is here: commit its header
		chunkStream.extended = extended;
		chunkStream.length = length;
		chunkStream.type = type;
		// Format 0 carries an absolute time. Formats 1 and 2 carry a delta that is added and
		// remembered. Format 3 adds the remembered delta only when it starts a new message, not
		// when it continues one.
		if (fmt == 0)
		{
			chunkStream.timecode = timeField;
			chunkStream.delta = 0;
		}
		else if (fmt < 3)
		{
			chunkStream.delta = timeField;
			chunkStream.timecode += timeField;
		}
		else if (newMessage)
			chunkStream.timecode += chunkStream.delta;

		chunkStream.payload.write(pending, pos, chunkLen);
		pos += chunkLen;

		// A message ends once its payload reaches the length in its header; the payload is then
		// reset for the stream's next message.
		if (chunkStream.payload.size() >= length)
		{
			AMFPacket message = new AMFPacket();
			message.setType(type);
			message.setTimecode(chunkStream.timecode);
			message.setDataBuffer(chunkStream.payload.toByteArray());
			chunkStream.payload.reset();
			// Applied at once, so later chunks in this same batch are read with the new size. The
			// top bit is cleared, so a value of 0x80001000 gives 4096.
			if (type == MSG_SET_CHUNK_SIZE && message.getSize() >= 4)
				receiveChunkSize = BufferUtils.byteArrayToInt(message.getData(), 0, 4) & 0x7fffffff;
			messages.add(message);
		}
		return pos - start;
	}

	private long readInt(int pos, int len)
	{
		return BufferUtils.byteArrayToLong(pending, pos, len);
	}

	/**
	 * Runs a command message, then writes the client's queued responses.
	 */
	private void handleMessage(IoSession session, AMFPacket message) throws Exception
	{
		int offset = 0;
		// An AMF3 command's payload has one extra leading byte, which is skipped. All other
		// message types except AMF0 commands are ignored here.
		if (message.getType() == MSG_COMMAND_AMF3)
			offset = 1;
		else if (message.getType() != MSG_COMMAND_AMF0)
			return;

		AMFDataList params = new AMFDataList(message.getData(), offset, message.getSize() - offset);
		RequestFunction function = new RequestFunction();
		String name = params.getString(0);

		// Sets this client as the context of the vhost worker thread, when the message runs on
		// one.
		if (Thread.currentThread() instanceof VHostWorkerThread)
			((VHostWorkerThread)Thread.currentThread()).setContext(client);

		if (name.equals("connect"))
			ModuleCore.connect(client, function, params);
		else
		{
			IApplicationInstance appInstance = client.getAppInstance();
			if (appInstance == null)
				WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).warn("RTMPRequestAdapter.handleMessage["+client.getIp()+"]: "+name+" before connect");
			else
			{
				ModuleFunctions modFunctions = appInstance.getModFunctions();
				// A dotted name goes to the component path. The catch-all onCall runs only when no
				// module method answered the name and the application enables it.
				if (name.indexOf(".") >= 0)
					modFunctions.invokeComponent(name, client, function, params);
				else if (!modFunctions.invoke(name, client, function, params) && modFunctions.isOnCall())
					modFunctions.onCall(name, client, function, params);
			}
		}
		// Runs after every command, connect included, so whatever the modules queued goes out at
		// once.
		writeResponses(session);
	}

	/**
	 * Raw responses go out as they are; AMF bodies as command messages on chunk stream 3,
	 * chunked at the client's send chunk size.
	 */
	private void writeResponses(IoSession session) throws Exception
	{
		// removeAll takes the queued responses off the client, so each one is written only once.
		FasterByteArrayOutputStream out = new FasterByteArrayOutputStream();
		for (ResponseFunction response : client.getRespFunctions().removeAll())
		{
			if (response.getBytes() != null)
			{
				out.write(response.getBytes());
				continue;
			}
			byte[] body = response.getBody().serialize();
			// A format 0 header on chunk stream 3 with time 0, the 3-byte body length, type 20
			// (AMF0 command) and message stream id 0.
			byte[] header = {RESPONSE_CHUNK_STREAM, 0, 0, 0, (byte)(body.length >> 16), (byte)(body.length >> 8), (byte)body.length, MSG_COMMAND_AMF0, 0, 0, 0, 0};
			out.write(header);
			// The body is written with the chunk stream id and the client's send chunk size.
			out.write(body, 0, body.length, 0, RESPONSE_CHUNK_STREAM, client.getSendChunkSize());
		}
		if (out.size() > 0)
			session.write(out.toByteBuffer());
	}
}
