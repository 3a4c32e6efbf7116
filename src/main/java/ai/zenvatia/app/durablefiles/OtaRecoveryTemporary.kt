/*
 * Holds one temporary file's name and its decoded UTF-8 contents.
 */
package ai.zenvatia.app.durablefiles

data class OtaRecoveryTemporary(val name: String, val contents: String)
