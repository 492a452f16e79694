package com.valsavia.sense.utils

class FirestoreException(message: String) : Exception(message)
