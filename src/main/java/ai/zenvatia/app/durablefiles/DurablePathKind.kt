/*
 * Sorts a path into regular file, directory, symbolic link, or anything else.
 */
package ai.zenvatia.app.durablefiles

internal enum class DurablePathKind { REGULAR_FILE, DIRECTORY, SYMBOLIC_LINK, OTHER }
