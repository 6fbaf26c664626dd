package com.selbelia.mntdisplay.store

/** A secret could not be read or written. */
class SecretStoreException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
