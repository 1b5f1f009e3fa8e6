package com.garvitor.unity3d

import androidx.annotation.Keep

@Keep
object GameConstants {
    const val HTTP_GET = 0
    const val HTTP_POST = 1
    const val HTTP_PUT = 2
    const val HTTP_DELETE = 3
    const val HTTP_HEAD = 4
    const val HTTP_PATCH = 5
    const val HTTP_UNKNOWN = -1

    /**
     * The code of an HTTP method name, in any case; [HTTP_UNKNOWN] for any other name.
     */
    @JvmStatic
    fun toHttpMethodCode(method: String): Int = when (method.uppercase()) {
        "GET" -> HTTP_GET
        "POST" -> HTTP_POST
        "PUT" -> HTTP_PUT
        "DELETE" -> HTTP_DELETE
        "HEAD" -> HTTP_HEAD
        "PATCH" -> HTTP_PATCH
        else -> HTTP_UNKNOWN
    }
}
