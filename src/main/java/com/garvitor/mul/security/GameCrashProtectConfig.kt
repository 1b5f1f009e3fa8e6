package com.garvitor.mul.security

import androidx.annotation.Keep

/**
 * One frame of a crash's stack: a frame matches by class or file name, and by method.
 */
@Keep
data class CrashInfoCodeLine(
    val declaringClass: String?,
    val methodName: String?,
    val fileName: String?
)

/**
 * A crash to swallow: its message (null matches any) and the frame at [stackIndex].
 */
@Keep
data class GameCrashProtectItem(
    val stackIndex: Int,
    val codeLine: CrashInfoCodeLine,
    val errorMessage: String? = null
)

@Keep
data class GameCrashProtectConfig(
    val onlyProtectMainThread: Boolean = false,
    val items: List<GameCrashProtectItem>? = null
)
