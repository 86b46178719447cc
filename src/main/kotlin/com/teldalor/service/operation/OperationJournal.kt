package com.teldalor.service.operation

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.io.File

/**
 * The version written into every journal header. A header with a higher version was written by a
 * newer program and is not read.
 */
const val JOURNAL_VERSION = 1

/**
 * The header of one task's journal: what the task is and where it stands.
 */
@Serializable
data class OperationRecord(
    val version: Int = JOURNAL_VERSION,
    val key: Long,
    val type: String,
    val status: String,
    val params: Map<String, String> = emptyMap(),
    val protocol: String,
    val protocolId: String? = null,
)

/**
 * Where a destination file the task makes stands: announced before it is made ([Creating]), made and
 * being written ([Writing]), moved into place ([Complete]) or taken away again ([Removed]).
 */
enum class CreatedState { Creating, Writing, Complete, Removed }

/**
 * One line of a task's journal log: a per-file result ("r": path -> message), a destination file
 * the task made ("c": path -> [CreatedState], with the file's identity to prove it is still ours),
 * or where a copy or move goes ("d").
 */
@Serializable
data class JournalLine(
    val kind: String,
    val path: String,
    val value: String,
    val fileKey: String? = null,
)

/**
 * A destination file named in the journal, with its last state.
 */
data class CreatedEntry(val path: String, val state: CreatedState, val fileKey: String?)

/**
 * What a task's journal log holds: per-file results in order (later lines replace earlier ones
 * for the same path) and the destination files it made.
 */
data class JournalContent(
    val results: LinkedHashMap<String, String>,
    val created: LinkedHashMap<String, CreatedEntry>,
    val destination: String? = null,
)

/**
 * The journal could not be used; [reason] is a clean-up reason code
 * (`journal_unreadable`, `journal_version_unsupported`).
 */
class JournalException(val reason: String, cause: Throwable? = null) : Exception(reason, cause)

/**
 * The per-task result and failure journal, kept in the `tasks` folder of the data folder: a JSON
 * header `<key>.json` and an append-only log `<key>.log` of one JSON line per result or created
 * file, so a task's results survive a restart and its partial files can be found and removed.
 */
class OperationJournal(val dir: File) {
    private val json = Json { ignoreUnknownKeys = true }

    init {
        dir.mkdirs()
    }

    private fun headerFile(key: Long) = File(dir, "$key.json")
    private fun logFile(key: Long) = File(dir, "$key.log")

    @Synchronized
    fun writeHeader(record: OperationRecord) {
        headerFile(record.key).writeText(json.encodeToString(OperationRecord.serializer(), record))
    }

    /**
     * Every stored header; a header that cannot be read is left out.
     */
    fun readHeaders(): List<OperationRecord> =
        dir.listFiles { f -> f.name.endsWith(".json") }.orEmpty().mapNotNull { file ->
            runCatching { json.decodeFromString(OperationRecord.serializer(), file.readText()) }
                .getOrNull()
                ?.takeIf { it.version <= JOURNAL_VERSION }
        }.sortedBy { it.key }

    @Synchronized
    fun appendResult(key: Long, path: String, message: String) = append(key, JournalLine("r", path, message))

    @Synchronized
    fun appendCreated(key: Long, path: String, state: CreatedState, fileKey: String?) =
        append(key, JournalLine("c", path, state.name, fileKey))

    @Synchronized
    fun appendDestination(key: Long, path: String) = append(key, JournalLine("d", path, ""))

    private fun append(key: Long, line: JournalLine) {
        logFile(key).appendText(json.encodeToString(JournalLine.serializer(), line) + "\n")
    }

    /**
     * Reads a task's log. Throws [JournalException] when the header is of a newer version or a
     * line cannot be read.
     */
    @Synchronized
    fun read(key: Long): JournalContent {
        val header = headerFile(key)
        if (header.exists()) {
            val version = runCatching { json.decodeFromString(OperationRecord.serializer(), header.readText()).version }
                .getOrElse { throw JournalException("journal_unreadable", it) }
            if (version > JOURNAL_VERSION) throw JournalException("journal_version_unsupported")
        }
        val results = LinkedHashMap<String, String>()
        val created = LinkedHashMap<String, CreatedEntry>()
        var destination: String? = null
        val log = logFile(key)
        if (!log.exists()) return JournalContent(results, created)
        runCatching {
            log.forEachLine { text ->
                if (text.isBlank()) return@forEachLine
                val line = json.decodeFromString(JournalLine.serializer(), text)
                when (line.kind) {
                    "r" -> {
                        results.remove(line.path)
                        results[line.path] = line.value
                    }
                    "c" -> created[line.path] = CreatedEntry(line.path, CreatedState.valueOf(line.value), line.fileKey)
                    "d" -> destination = line.path
                    else -> error("unknown line")
                }
            }
        }.onFailure { throw JournalException("journal_unreadable", it) }
        return JournalContent(results, created, destination)
    }

    /**
     * Deletes the task's header and log; false when either is still there afterwards.
     */
    @Synchronized
    fun remove(key: Long): Boolean {
        headerFile(key).delete()
        logFile(key).delete()
        return !headerFile(key).exists() && !logFile(key).exists()
    }
}
