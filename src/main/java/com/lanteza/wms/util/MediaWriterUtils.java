package com.lanteza.wms.util;

/**
 * Names the logger of the media writers.
 */
public class MediaWriterUtils
{
}
