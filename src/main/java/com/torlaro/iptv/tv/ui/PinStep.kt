package com.torlaro.iptv.tv.ui

/** Which PIN step is being asked for: check the current one to change it,
 * check the current one to remove it, choose the new one, or confirm it. */
internal enum class PinStep { NONE, CHECK_FOR_CHANGE, CHECK_FOR_REMOVE, NEW, CONFIRM }
