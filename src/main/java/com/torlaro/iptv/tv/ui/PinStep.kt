package com.torlaro.iptv.tv.ui

/** Qué paso del PIN se está pidiendo: validar el actual para cambiarlo,
 * validar el actual para quitarlo, definir el nuevo o confirmarlo. */
internal enum class PinStep { NONE, CHECK_FOR_CHANGE, CHECK_FOR_REMOVE, NEW, CONFIRM }
