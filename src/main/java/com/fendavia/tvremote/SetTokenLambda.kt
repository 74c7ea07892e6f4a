package com.fendavia.tvremote

/** Stores the client key the TV handed out at pairing. */
internal class SetTokenLambda(private val key: String) : (Tv) -> Unit { override fun invoke(it: Tv) { it.token = key } }
