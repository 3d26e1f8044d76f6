package com.lanteza.wms.request;

/**
 * The RTMP request being served, handed to module functions.
 */
public class RequestFunction
{
}
