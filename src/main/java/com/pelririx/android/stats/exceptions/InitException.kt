package com.pelririx.android.stats.exceptions

/**
 * Thrown when the library is used before initialise() or without its apid and acid.
 */
class InitException(message: String) : Exception(message)
