/*
 * Accepts directory entries whose name fully matches a stored regular expression.
 */
package com.lanteza.util;

import java.io.File;
import java.io.FilenameFilter;

public class RegularExpressionFilenameFilter implements FilenameFilter
{
	private String regExpr;

	public RegularExpressionFilenameFilter(String regExpr) 
	{
		this.regExpr = regExpr;
	}
	
	public boolean accept(File dir, String name) 
	{
		// String.matches needs the whole name to match and compiles the pattern on every call.
		if(name.matches(regExpr)) 
        {
			return true;
        } 
        return false;
	}

}
