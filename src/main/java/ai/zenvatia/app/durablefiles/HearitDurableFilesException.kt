/*
 * An exception with a string code; the module rejects its promises with that code.
 */
package ai.zenvatia.app.durablefiles

internal class HearitDurableFilesException(
  val code: String,
  message: String,
  cause: Throwable? = null,
) : Exception(message, cause)
