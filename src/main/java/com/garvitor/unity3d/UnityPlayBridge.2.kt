package com.garvitor.unity3d

import androidx.annotation.Keep
import app.launcher.Logger
import org.json.JSONArray
import org.json.JSONObject

/**
 * Null, empty or unparseable input gives a new empty object, so callers never get an exception.
 */
@Keep
fun String?.toUnityJson() : JSONObject {
    try {
        if (!this.isNullOrEmpty()) {
            return JSONObject(this)
        }
    } catch (e: Exception) {
        Logger.errorWithThrowable(UnityPlayBridge.TAG, "string to json error: ", e, this)
    }
    return JSONObject()
}

@Keep
fun JSONObject?.toUnityMap() : Map<String, Any> {
    try {
        if (this != null) {
            val rs = mutableMapOf<String, Any>()
            val itr = this.keys()
            while (itr.hasNext()) {
                val k = itr.next()
                // A JSON null comes back from opt as JSONObject.NULL, which is non-null and is
                // kept through the else branch.
                val v = this.opt(k)
                if (v != null) {
                    when (v) {
                        is JSONObject, is JSONArray -> {
                            // Nested objects and arrays become their JSON text, so map values are
                            // never JSON containers.
                            rs[k] = v.toString()
                        }
                        is Int -> {
                            // Narrow integer types are widened to Long and Float to Double, so
                            // each number kind reaches the map as one type.
                            rs[k] = v.toLong()
                        }
                        is Byte -> {
                            rs[k] = v.toLong()
                        }
                        is Short -> {
                            rs[k] = v.toLong()
                        }
                        is Float -> {
                            rs[k] = v.toDouble()
                        }
                        else -> {
                            rs[k] = v
                        }
                    }
                }
            }
            return rs
        }
    } catch (e: Exception) {
        Logger.errorWithThrowable(UnityPlayBridge.TAG, "toMap error: ", e, this)
    }
    return emptyMap()
}

@Keep
fun Map<String, Any?>?.toUnityJson(sourceObj: JSONObject?) : JSONObject {
    // A given sourceObj is changed in place and returned, and keys it already holds are
    // overwritten.
    val jObj = sourceObj ?: JSONObject()
    try {
        if (this != null) {
            this.forEach {
                val v = it.value
                when (v) {
                    is List<*> -> {
                        val arr = JSONArray()
                        for (vt in v) {
                            arr.put(vt)
                        }
                        jObj.put(it.key, arr)
                    }
                    is Array<*> -> {
                        val arr = JSONArray()
                        for (vt in v) {
                            arr.put(vt)
                        }
                        jObj.put(it.key, arr)
                    }
                    is JSONObject, is JSONArray -> {
                        jObj.put(it.key, v.toString())
                    }
                    else -> {
                        // A null value makes JSONObject.put remove the key rather than store null.
                        jObj.put(it.key, v)
                    }
                }
            }
            return jObj
        }
    } catch (e: Exception) {
        // On failure, entries put before the exception stay in the returned object.
        Logger.errorWithThrowable(UnityPlayBridge.TAG, "map to json error: ", e, this)
    }
    return jObj
}

@Keep
fun Map<String, Any?>?.toUnityJsonString(sourceObj: JSONObject?) : String {
    val str = try {
        if (this != null) {
            // Returns straight from the function. A null map yields "{}" and ignores sourceObj.
            return toUnityJson(sourceObj).toString()
        }
        JSONObject()
    } catch (e: Exception) {
        Logger.errorWithThrowable(UnityPlayBridge.TAG, "toJSON error: ", e, this)
        JSONObject()
    }
    return str.toString()
}

@Keep
fun String?.toUnityMap() : Map<String, Any> {
    if (this.isNullOrEmpty()) return emptyMap()
    try {
        val jObj = this.toUnityJson()
        return jObj.toUnityMap()
    } catch (e: Exception){
        Logger.errorWithThrowable(UnityPlayBridge.TAG, "toMap error", e, this)
    } 
    return emptyMap()
}
