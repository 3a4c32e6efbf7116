/*
 * Two-valued link status, CONNECTED or DISCONNECTED, with no intermediate state.
 */
package ai.zenvatia.app.blecapture

enum class SharedOtaLinkState {
    CONNECTED,
    DISCONNECTED,
}
