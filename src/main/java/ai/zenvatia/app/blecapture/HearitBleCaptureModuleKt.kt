@file:JvmName("HearitBleCaptureModuleKt")

package ai.zenvatia.app.blecapture

/**
 * Largest integer a double holds exactly (2^53 - 1), the limit for longs sent as doubles.
 */
internal const val MAX_SAFE_JS_INTEGER: Long = 9_007_199_254_740_991L
