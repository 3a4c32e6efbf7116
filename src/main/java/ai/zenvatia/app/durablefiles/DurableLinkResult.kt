/*
 * Three outcomes of a link attempt: linked, target already present, or unsupported.
 */
package ai.zenvatia.app.durablefiles

internal enum class DurableLinkResult { LINKED, TARGET_EXISTS, UNSUPPORTED }
