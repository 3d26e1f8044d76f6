package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

/**
 * Encryption settings of a Cupertino segment. Module events hand it on to the modules.
 */
public class CupertinoEncInfo
{
}
