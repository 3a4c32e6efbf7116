package ai.zenvatia.app.durablefiles

import java.io.File

internal class DurableFileAlreadyExistsException(path: File) : Exception(
    // Only the file name is included in the message.
    "Durable file already exists: ${path.name}",
)
