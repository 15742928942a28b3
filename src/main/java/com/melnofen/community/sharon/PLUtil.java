package com.melnofen.community.sharon;

/**
 * The app's access to the library's static helpers (its files call them as PLUtil.x).
 */
public class PLUtil extends net.parentlink.common.PLUtil
{
}
