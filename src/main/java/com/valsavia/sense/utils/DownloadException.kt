package com.valsavia.sense.utils

class DownloadException(message: String) : Exception(message)
