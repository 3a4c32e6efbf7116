/*
 * IllegalStateException that also carries a code string and a recoverable flag.
 */
package ai.zenvatia.app.blecapture

class SharedOtaTransportException(
    val code: String,
    override val message: String,
    val recoverable: Boolean,
) : IllegalStateException(message)
