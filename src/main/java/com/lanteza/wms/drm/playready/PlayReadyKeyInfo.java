package com.lanteza.wms.drm.playready;

/**
 * Content-key settings of one stream: key id, content key, seed, checksum, algorithm and licence
 * URL.
 */
public class PlayReadyKeyInfo
{
}
