package com.valsavia.sense.utils

class FragmentTransactionException(message: String) : Exception(message)
