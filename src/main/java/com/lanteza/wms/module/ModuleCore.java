package com.lanteza.wms.module;

/**
 * The core module that every application lists first.
 */
public class ModuleCore extends ModuleBase
{
}
