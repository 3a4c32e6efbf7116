/*
 * Record binding peripheral and account to two epochs, each required within
 * 1..MAX_SAFE_JS_INTEGER, else construction throws.
 */
package ai.zenvatia.app.blecapture

data class SharedOtaPhysicalLease(
    val peripheral: String,
    val accountId: String,
    val accountEpoch: Long,
    val connectionEpoch: Long,
) {
    init {
        require(accountEpoch in 1..MAX_SAFE_JS_INTEGER)
        require(connectionEpoch in 1..MAX_SAFE_JS_INTEGER)
    }
}
