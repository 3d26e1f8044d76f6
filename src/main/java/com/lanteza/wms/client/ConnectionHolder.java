package com.lanteza.wms.client;

/**
 * A client's place in its application's connection count.
 */
public class ConnectionHolder
{
	/**
	 * This class has no locking of its own; ConnectionCounter reads and sets the flag inside its
	 * synchronized methods.
	 */
	private boolean counted = false;

	public boolean isCounted()
	{
		return counted;
	}

	public void setCounted(boolean counted)
	{
		this.counted = counted;
	}
}
