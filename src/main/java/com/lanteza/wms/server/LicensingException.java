/*
 * A checked Exception that carries only its message text.
 */
package com.lanteza.wms.server;

public class LicensingException extends Exception
{
	private static final long serialVersionUID = 1L;

	public LicensingException(String message)
	{
		super(message);
	}
}
