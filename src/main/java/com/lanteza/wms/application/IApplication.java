/*
 * Declares a named application and the lookup of its instances by name.
 */
package com.lanteza.wms.application;

public interface IApplication
{
	public String getName();

	public IApplicationInstance getAppInstance(String name);
}
