/*
 * Converts between JSON text and plain Kotlin values through org.json. parse reads exactly one
 * value and unwraps it recursively into maps, lists and JSONObject.NULL as null. stringify does
 * the reverse, wrapping maps and lists back into org.json types before printing.
 */
package com.teldera.app.util.importer

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * 备份清单用的 JSON：对象读成 Map，数组读成 List，其余为 String / Number / Boolean / null。
 * 格式错误抛 [IllegalArgumentException]。
 */
object Json {
    fun parse(text: String): Any? = try {
        val tokener = JSONTokener(text)
        val value = tokener.nextValue()
        // nextClean gives the zero char only at end of input, so text such as "{} x" is rejected
        // instead of being cut short.
        if (tokener.nextClean() != '\u0000') throw IllegalArgumentException("JSON 结尾有多余内容")
        unwrap(value)
    } catch (e: JSONException) {
        throw IllegalArgumentException(e.message, e)
    }

    fun stringify(value: Any?): String = when (value) {
        null -> "null"
        is Map<*, *>, is List<*> -> wrap(value).toString()
        is String -> JSONObject.quote(value)
        else -> JSONObject.wrap(value)?.toString() ?: "null"
    }

    /**
     * The map keeps keys in the order keys() yields them; nested values are unwrapped the same
     * way.
     */
    private fun unwrap(value: Any?): Any? = when (value) {
        is JSONObject -> linkedMapOf<String, Any?>().also { map ->
            value.keys().forEach { key -> map[key] = unwrap(value.get(key)) }
        }
        is JSONArray -> List(value.length()) { unwrap(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }

    private fun wrap(value: Any?): Any = when (value) {
        null -> JSONObject.NULL
        is Map<*, *> -> JSONObject().also { obj -> value.forEach { (k, v) -> obj.put(k.toString(), wrap(v)) } }
        is List<*> -> JSONArray().also { arr -> value.forEach { arr.put(wrap(it)) } }
        else -> value
    }
}
