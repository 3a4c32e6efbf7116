/*
 * Pairs a claimed flag with an optional lease token. The init check ties them together, so a
 * claimed lease always has a token and an unclaimed one never does.
 */
package ai.zenvatia.app.blecapture

internal data class BleEventLease(
    val claimed: Boolean,
    val token: BleLeaseToken?,
) {
    init {
        require(claimed == (token != null))
    }

    companion object {
        val UNCLAIMED = BleEventLease(false, null)

        fun claimed(token: BleLeaseToken): BleEventLease = BleEventLease(true, token)
    }
}
