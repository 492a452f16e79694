package com.valsavia.sense.utils

class JsonParseException(message: String) : Exception(message)
