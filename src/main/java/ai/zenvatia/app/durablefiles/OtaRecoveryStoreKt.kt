package ai.zenvatia.app.durablefiles

/**
 * Directory name under the files directory that holds one subdirectory for each run id.
 */
internal const val OTA_RECOVERY_DIRECTORY_NAME = "hearit-ota-recovery"

internal const val OTA_TASK_MANIFEST_FILE_NAME = "task-manifest.json"

/**
 * 131072 bytes, applied both to encoded contents and to every read of the manifest and its
 * temporaries.
 */
internal const val OTA_TASK_MANIFEST_MAX_BYTES = 128 * 1024
