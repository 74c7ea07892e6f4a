package com.fendavia.tvremote

// `final` tells a caller whether the failure is final or transient.
class TvException(message: String, val final: Boolean = true) : Exception(message)
