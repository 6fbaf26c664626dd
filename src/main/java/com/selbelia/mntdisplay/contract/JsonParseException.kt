/*
 * Exception for rejected JSON input, catchable as an IllegalArgumentException.
 */
package com.selbelia.mntdisplay.contract

internal class JsonParseException(message: String) : IllegalArgumentException(message)
