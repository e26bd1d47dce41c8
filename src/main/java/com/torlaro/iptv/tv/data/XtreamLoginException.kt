package com.torlaro.iptv.tv.data

import java.io.IOException

/**
 * The Xtream server rejected the login.
 */
class XtreamLoginException(message: String) : IOException(message)
