/*
 * Enumerates the six command kinds a shared OTA handle can carry.
 */
package ai.zenvatia.app.blecapture

internal enum class SharedOtaCommandKind {
    PREPARE,
    SUBSCRIBE,
    WRITE,
    DISCONNECT,
    RECONNECT,
    FINISH,
}
