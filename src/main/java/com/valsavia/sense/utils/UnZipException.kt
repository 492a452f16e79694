/*
 * Exception type that carries only a message, passed on to Exception.
 */
package com.valsavia.sense.utils

class UnZipException(message: String) : Exception(message)
