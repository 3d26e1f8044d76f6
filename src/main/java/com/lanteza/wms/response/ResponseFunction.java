package com.lanteza.wms.response;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.Client;

/**
 * One message to a client: raw bytes as they are, or an AMF command body (name, transaction id,
 * command object, values).
 */
public class ResponseFunction
{
	/**
	 * Null until set; ResponseFunctions can still queue the message.
	 */
	private Client client = null;
	private byte[] bytes = null;
	private AMFDataList body = new AMFDataList();
	private boolean forceAMF0 = false;

	public ResponseFunction(Client client)
	{
		this.client = client;
	}

	/**
	 * Starts the body as [name, transaction id, null command object].
	 */
	public void createDefaultMessage(String name, double id)
	{
		body = new AMFDataList();
		body.add(new AMFDataItem(name));
		body.add(new AMFDataItem(id));
		body.add(new AMFDataItem());
	}

	public void addBody(AMFData data)
	{
		body.add(data);
	}

	/**
	 * index must already exist in the body, for example 2 to replace the command object.
	 */
	public void setBody(int index, AMFData data)
	{
		body.set(index, data);
	}

	public AMFDataList getBody()
	{
		return body;
	}

	/**
	 * Replaces the stored bytes; it does not append to them.
	 */
	public void addBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public byte[] getBytes()
	{
		return bytes;
	}

	public void setForceAMF0(boolean forceAMF0)
	{
		this.forceAMF0 = forceAMF0;
	}
}
