package com.valsavia.sense.utils

class SessionUnavailableException(message: String) : Exception(message)
