package ai.zenvatia.app.durablefiles

internal data class DurableDirectoryEntry(
    // A single path component within the listed directory.
    val name: String,
    val kind: DurablePathKind,
)
