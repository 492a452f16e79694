package com.valsavia.sense.utils

class LoginException(message: String) : Exception(message)
