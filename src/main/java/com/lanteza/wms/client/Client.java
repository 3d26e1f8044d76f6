package com.lanteza.wms.client;

public class Client implements IClient
{
}
