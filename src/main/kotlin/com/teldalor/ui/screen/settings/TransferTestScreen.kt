/*
 * Drives manual transfer scenarios from the developer settings. The screen collects selected
 * devices, per-device remote target directories and newline-separated path lists, and each action
 * button launches runTransferTest with those state holders. executeTransferTestAction turns the
 * inputs into task-engine tasks, using FileState.transferFiles for copies and TaskState.addTask
 * for deletes. It then waits until each task leaves LOADING and PAUSE and formats the success
 * count against the total.
 */
package com.teldalor.ui.screen.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.teldalor.data.StatusEnum
import com.teldalor.data.file.FileProtocol
import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.data.main.device.Device
import com.teldalor.ui.components.scaffold.AppScaffold
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.navigation.currentOrThrow
import com.teldalor.ui.state.file.FileState
import com.teldalor.ui.state.main.DeviceState
import com.teldalor.ui.state.main.Task
import com.teldalor.ui.state.main.TaskState
import com.teldalor.ui.state.main.TaskType
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import org.koin.mp.KoinPlatform
import strings.AppStrings
import java.io.File

/**
 * Developer settings' transfer scenarios: copy and delete between this device and the selected
 * connected devices through the task engine; the snackbar tells how many tasks succeeded.
 */
class TransferTestScreen : AppScreenRoute {

    @Composable
    override fun Content() {
        val navigator = LocalAppNavigator.currentOrThrow
        val deviceState: DeviceState = koinInject()
        val fileState: FileState = koinInject()
        val scope = rememberCoroutineScope()
        val snackbarHostState = remember { SnackbarHostState() }
        // Every action button is enabled only while this is false.
        val isSubmitting = remember { mutableStateOf(false) }
        // Holds device ids. The remote target directories are keyed by the same id, and unticking
        // a device only removes it from this list, so its directory text stays in the map.
        val selectedDeviceIds = remember { mutableStateListOf<String>() }
        val remoteTargetDirectories = remember { mutableStateMapOf<String, String>() }
        val localSourcePaths = remember { mutableStateOf("") }
        val remoteSourcePaths = remember { mutableStateOf("") }
        val localTargetDirectory = remember { mutableStateOf("") }
        // toList() copies the list, so the effect key is compared by content and the cleanup call
        // reruns whenever the devices in the list change.
        LaunchedEffect(deviceState.devices.toList()) {
            removeUnknownDeviceSelections(selectedDeviceIds, remoteTargetDirectories, deviceState.devices)
        }
        AppScaffold(
            topBar = {
                TopAppBar(
                    title = { Text(AppStrings.dev_transfer_scenarios) },
                    navigationIcon = {
                        IconButton(onClick = { navigator.pop() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, AppStrings.ui_back) }
                    },
                )
            },
            snackbarHost = { SnackbarHost(snackbarHostState) },
        ) { padding ->
            Column(Modifier.padding(padding).padding(16.dp).verticalScroll(rememberScrollState())) {
                // Each device gets a checkbox row and its own remote target directory field; a
                // device with no directory entered shows empty text.
                deviceState.devices.forEach { device ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(device.id in selectedDeviceIds, { on ->
                            if (on) selectedDeviceIds.add(device.id) else selectedDeviceIds.remove(device.id)
                        })
                        Text(device.name)
                    }
                    OutlinedTextField(remoteTargetDirectories[device.id].orEmpty(), { remoteTargetDirectories[device.id] = it },
                        Modifier.fillMaxWidth(), label = { Text(AppStrings.ui_remote_target_directory_arg0.format(device.name)) })
                }
                OutlinedTextField(localSourcePaths.value, { localSourcePaths.value = it }, Modifier.fillMaxWidth(),
                    label = { Text(AppStrings.ui_local_source_paths) })
                OutlinedTextField(remoteSourcePaths.value, { remoteSourcePaths.value = it }, Modifier.fillMaxWidth(),
                    label = { Text(AppStrings.ui_remote_source_paths) })
                OutlinedTextField(localTargetDirectory.value, { localTargetDirectory.value = it }, Modifier.fillMaxWidth(),
                    label = { Text(AppStrings.ui_local_target_directory) })
                TransferTestAction.entries.forEach { action ->
                    Text(action.warning, Modifier.padding(top = 8.dp))
                    // Selected devices are resolved at click time and keep the order of
                    // deviceState.devices, not the order they were ticked.
                    Button(enabled = !isSubmitting.value, onClick = {
                        val devices = deviceState.devices.filter { it.id in selectedDeviceIds }
                        scope.launch {
                            runTransferTest(snackbarHostState, isSubmitting, action, devices, remoteTargetDirectories, fileState,
                                localSourcePaths, remoteSourcePaths, localTargetDirectory)
                        }
                    }) { Text(action.title) }
                }
            }
        }
    }
}

/**
 * Runs [action] for [selectedDevices] (paths one a line) as engine tasks, waits for them to end and
 * returns how many succeeded.
 */
internal suspend fun executeTransferTestAction(
    action: TransferTestAction,
    selectedDevices: List<Device>,
    localSourcePathText: String,
    remoteSourcePathText: String,
    remoteTargetDirectories: Map<String, String>,
    localTargetDirectoryText: String,
    fileState: FileState,
): String {
    // Resolved from the global Koin container because this suspend function runs outside
    // composition and cannot call koinInject.
    val taskState: TaskState = KoinPlatform.getKoin().get()
    val deviceState: DeviceState = KoinPlatform.getKoin().get()
    // Both path lists are split into lines, trimmed, and stripped of empty entries; for example "
    // /a\n\n/b " gives ["/a", "/b"].
    val localSources = localSourcePathText.lines().map { it.trim() }.filter { it.isNotEmpty() }
    val remoteSources = remoteSourcePathText.lines().map { it.trim() }.filter { it.isNotEmpty() }
    // The entry name is the text after the last '/', so "/x/y.txt" gives "y.txt", and a path with
    // no '/' keeps its whole text. A null stat result marks the entry as a file. A client is
    // opened and stat is called for each path of each device.
    fun remoteEntry(device: Device, path: String) =
        FileSimpleInfo(path.substringAfterLast('/'), path, deviceState.openClient(device).stat(path)?.isDirectory ?: false,
            protocol = FileProtocol.Device, protocolId = device.id)
    val tasks: List<Task> = when (action) {
        // Every selected device receives all local sources into its own remote target directory; a
        // device with no directory entered gets an empty target path.
        TransferTestAction.CopyLocalToDevices -> selectedDevices.flatMap { device ->
            fileState.transferFiles(localSources.map(FileSimpleInfo::pathFileSimpleInfo), remoteTargetDirectories[device.id].orEmpty(),
                TaskType.Copy, targetProtocol = FileProtocol.Device, targetProtocolId = device.id)
        }
        // All devices copy into the same local directory, so files with the same name from two
        // devices share one target path.
        TransferTestAction.CopyDevicesToLocal -> selectedDevices.flatMap { device ->
            fileState.transferFiles(remoteSources.map { remoteEntry(device, it) }, localTargetDirectoryText, TaskType.Copy,
                targetProtocol = FileProtocol.Local, targetProtocolId = "")
        }
        // One delete task per device and per path, so 2 devices and 3 paths add 6 tasks.
        TransferTestAction.DeleteDeviceFiles -> selectedDevices.flatMap { device ->
            remoteSources.map { path ->
                taskState.addTask(Task(TaskType.Delete, StatusEnum.LOADING, mapOf("path" to path), FileProtocol.Device, device.id))
            }
        }
        // Ignores the selected devices. The last path segment of each remote source is joined onto
        // the local target directory, so "/tmp/out" and "/sdcard/a.txt" give "/tmp/out/a.txt".
        TransferTestAction.DeleteLocalTargets -> remoteSources.map { path ->
            val target = File(localTargetDirectoryText, path.substringAfterLast('/')).path
            taskState.addTask(Task(TaskType.Delete, StatusEnum.LOADING, mapOf("path" to target)))
        }
    }
    // Waits for the tasks one at a time, in creation order. For each task it suspends on the
    // engine's task list until an emission shows that task's status as neither LOADING nor PAUSE,
    // then takes the task's entry from that same emission.
    val ended = tasks.map { task ->
        taskState.engine.tasks.first { list ->
            list.firstOrNull { it.key == task.key }?.status.let { it != StatusEnum.LOADING && it != StatusEnum.PAUSE }
        }.first { it.key == task.key }
    }
    // Only SUCCESS counts as a success. With 6 tasks of which 4 succeed, the string gets 4 and 6;
    // with no tasks, for example no device selected for a copy, it gets 0 and 0.
    return AppStrings.ui_transfer_test_result_arg0_arg1.format(ended.count { it.status == StatusEnum.SUCCESS }, ended.size)
}
