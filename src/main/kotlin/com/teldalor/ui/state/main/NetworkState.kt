package com.teldalor.ui.state.main

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.teldalor.data.file.FileProtocol
import com.teldalor.data.main.network.Network
import com.teldalor.data.main.network.NetworkEntry
import com.teldalor.db.TeldaLorDatabase
import com.teldalor.ui.state.file.FileState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import strings.AppStrings
import java.util.logging.Level
import java.util.logging.Logger

/**
 * The network storages: the saved ones from the database and those kept only while the app runs
 * ([entries]), and the connected ones ([connectedEntries]), which the file screen offers as disks.
 */
class NetworkState(private val database: TeldaLorDatabase, private val fileState: FileState) {
    val entries: SnapshotStateList<NetworkEntry> = mutableStateListOf()
    val connectedEntries: SnapshotStateList<NetworkEntry> = mutableStateListOf()

    /** Ids of entries not saved: negative, so they never meet a database id. */
    private var nextTemporaryId = -1L

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val networks: List<Network> get() = entries.map { it.network }

    init {
        entries.addAll(database.networkQueries.selectAll().executeAsList().map { NetworkEntry(it.id, it, true) })
    }

    /**
     * Adds [network] to the list, saved in the database when [persisted].
     */
    suspend fun addNetwork(network: Network, persisted: Boolean): NetworkEntry {
        network.id = if (persisted) withContext(Dispatchers.IO) { database.networkQueries.insert(network) } else nextTemporaryId--
        return NetworkEntry(network.id, network, persisted).also { entries.add(it) }
    }

    /**
     * Puts [network] in [entry]'s place (and row); a connected entry keeps its connection state
     * under the new settings.
     */
    suspend fun updateEntry(entry: NetworkEntry, network: Network) {
        network.id = entry.id
        if (entry.isPersisted) withContext(Dispatchers.IO) { database.networkQueries.update(network) }
        val updated = entry.copy(network = network)
        replace(entry, updated)
        if (entry.network !== network) entry.network.disconnect()
    }

    /**
     * Saves a temporary entry in the database, or keeps a saved one only while the app runs.
     */
    suspend fun updatePersisted(entry: NetworkEntry, persisted: Boolean) {
        if (entry.isPersisted == persisted) return
        val network = entry.network
        withContext(Dispatchers.IO) {
            if (persisted) network.id = database.networkQueries.insert(network)
            else database.networkQueries.deleteById(entry.id).also { network.id = nextTemporaryId-- }
        }
        replace(entry, NetworkEntry(network.id, network, persisted))
    }

    /**
     * Removes [entry] from the list and the database, disconnecting it first.
     */
    fun removeEntry(entry: NetworkEntry) {
        disconnect(entry)
        entries.removeAll { it.id == entry.id }
        if (entry.isPersisted) database.networkQueries.deleteById(entry.id)
    }

    /**
     * Connects [entry] in the background; once its root lists, it joins [connectedEntries] and
     * the file screen shows it. A failure is logged as an error, which the app shows as a
     * notification.
     */
    fun connectEntry(entry: NetworkEntry) {
        scope.launch {
            connect(entry).onFailure {
                Logger.getLogger(NetworkState::class.java.name)
                    .log(Level.SEVERE, AppStrings.ui_connection_failed_arg0.format(it.message ?: it.toString()), it)
            }
        }
    }

    /**
     * Connects [entry] and waits: once its root lists, it joins [connectedEntries] and the file
     * screen shows it.
     */
    suspend fun connect(entry: NetworkEntry): Result<Unit> {
        val network = entry.network
        return network.getList(network.pathSeparator).map {
            if (connectedEntries.none { it.id == entry.id }) connectedEntries.add(entry)
            fileState.updateDesk(FileProtocol.Network, network)
        }
    }

    /**
     * Closes [entry]'s connection; the file screen goes back to the local disk when it showed it.
     */
    fun disconnect(entry: NetworkEntry) {
        entry.network.disconnect()
        connectedEntries.removeAll { it.id == entry.id }
        val desk = fileState.deskType.value
        if (desk is Network && desk.id == entry.id) fileState.updateDesk(FileProtocol.Local, com.teldalor.data.main.Local())
    }

    private fun replace(old: NetworkEntry, new: NetworkEntry) {
        entries.replaceAll { if (it.id == old.id) new else it }
        connectedEntries.replaceAll { if (it.id == old.id) new else it }
    }
}
