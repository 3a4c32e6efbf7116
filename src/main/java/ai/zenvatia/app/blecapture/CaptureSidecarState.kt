/*
 * Lists three sidecar stages, declared as OPEN, READY, ACKED, and that order fixes their ordinals.
 */
package ai.zenvatia.app.blecapture

enum class CaptureSidecarState {
  OPEN,
  READY,
  ACKED,
}
