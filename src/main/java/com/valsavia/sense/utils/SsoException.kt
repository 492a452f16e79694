package com.valsavia.sense.utils

class SsoException(message: String) : Exception(message)
