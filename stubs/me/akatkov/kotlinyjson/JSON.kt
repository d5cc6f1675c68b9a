/*
 * Stand-in for kotlinyjson's JSON, which no registry here serves: only the members the app calls,
 * handing the parsing and writing on to Android's org.json.
 */
package me.akatkov.kotlinyjson

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

class JSON private constructor(private val value: Any?) {
    constructor(text: String) : this(JSONTokener(text).nextValue() as Any?)
    constructor(bytes: ByteArray) : this(String(bytes))

    /** The elements of an array, or null when the value is not one. */
    val list: List<JSON>?
        get() = (value as? JSONArray)?.let { a -> (0 until a.length()).map { JSON(a.get(it)) } }

    /** The member as JSON, JSON null when it is missing. */
    operator fun get(key: String): JSON = JSON((value as? JSONObject)?.opt(key) ?: JSONObject.NULL)

    /** The value written back as JSON text, strings quoted and escaped. */
    override fun toString(): String = if (value is String) JSONObject.quote(value) else value.toString()
}
