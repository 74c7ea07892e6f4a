package com.fendavia.tvremote

/** Power states of a TV. */
enum class Power { ON, STANDBY, OFF }
