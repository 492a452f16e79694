/*
 * An Exception subclass that carries only a message and no cause.
 */
package com.valsavia.sense.utils

class DownloadPermissionException(message: String) : Exception(message)
