package com.lanteza.wms.response;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages queued for a client, written out after each request.
 */
public class ResponseFunctions
{
	private List<ResponseFunction> functions = new ArrayList<ResponseFunction>();

	public synchronized void add(ResponseFunction function)
	{
		functions.add(function);
	}

	/**
	 * Returns the queued messages in order and empties the queue.
	 */
	public synchronized List<ResponseFunction> removeAll()
	{
		List<ResponseFunction> ret = functions;
		functions = new ArrayList<ResponseFunction>();
		return ret;
	}
}
