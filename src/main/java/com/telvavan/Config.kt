package com.telvavan

import android.content.Context

/** The settings the app's screen writes: empty until set. */
object Config {

    const val HOST = "host"
    /**
     * The key is sent to the laptop. Together with the address, it is all that ready() requires.
     */
    const val KEY = "key"
    const val WAKE = "wake"
    const val ASSISTANT = "assistant"
    const val CAIRN = "cairn"

    fun prefs(c: Context) = c.getSharedPreferences("config", Context.MODE_PRIVATE)

    /**
     * A missing or all-space setting reads as "", never null, because of the default, orEmpty and
     * trim.
     */
    private fun read(c: Context, name: String) = prefs(c).getString(name, "").orEmpty().trim()

    /** The laptop's address, such as http://203.0.113.5:8001. */
    fun host(c: Context) = read(c, HOST)
    fun key(c: Context) = read(c, KEY)
    /** The assistant's wake names, comma-separated. */
    fun wake(c: Context) = read(c, WAKE)
    fun assistant(c: Context) = read(c, ASSISTANT)
    /** The document server's address. */
    fun cairn(c: Context) = read(c, CAIRN)

    /**
     * Wake names, assistant and document server may stay empty; only these two are needed.
     */
    fun ready(c: Context) = host(c).isNotEmpty() && key(c).isNotEmpty()
}
