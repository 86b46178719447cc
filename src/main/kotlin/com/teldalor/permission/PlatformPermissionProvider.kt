/*
 * Lists the desktop's permissions, reads their status and opens their settings page. permissions()
 * builds the list anew on each call and adds local network access only on macOS. status() and
 * request() map a permission's id to the same status, so the administrator test runs again on
 * every call. The OS name is read once, when the object is first used, and decides both which
 * permissions exist and how administrator rights are tested.
 */
package com.teldalor.permission

import java.awt.Desktop
import java.net.URI
import strings.AppStrings

/**
 * The desktop's permissions: administrator (root) rights on every system, and local network
 * access on macOS.
 */
object PlatformPermissionProvider {
    /**
     * Lower-cased once so the contains checks below match any capitalisation; a missing property
     * gives an empty name, so neither flag is set and the Unix uid test is used.
     */
    private val osName = System.getProperty("os.name").orEmpty().lowercase()
    private val isMac = osName.contains("mac")
    private val isWindows = osName.contains("win")

    private const val MAC_LOCAL_NETWORK_SETTINGS =
        "x-apple.systempreferences:com.apple.preference.security?Privacy_LocalNetwork"

    fun permissions(): List<PlatformPermission> = buildList {
        add(
            PlatformPermission(
                id = "root",
                groupId = "system",
                title = AppStrings.permission_root_title,
                description = AppStrings.permission_root_description,
                action = PermissionAction.ShowInstructions,
                settingsInstructions = AppStrings.permission_root_instructions,
            )
        )
        if (isMac) {
            add(
                PlatformPermission(
                    id = "localNetwork",
                    groupId = "network",
                    title = AppStrings.permission_local_network_title,
                    description = AppStrings.permission_local_network_macos_description,
                    action = PermissionAction.OpenSettings,
                )
            )
        }
    }

    /**
     * Ids not listed give Unsupported. request() repeats this mapping, so a new id must be added
     * in both places.
     */
    suspend fun status(permission: PlatformPermission): PermissionStatus = when (permission.id) {
        "root" -> if (isAdministrator()) PermissionStatus.Granted else PermissionStatus.Denied
        // macOS gives no way to read this grant from the JVM.
        "localNetwork" -> PermissionStatus.Unknown
        else -> PermissionStatus.Unsupported
    }

    /**
     * Desktop systems grant nothing at runtime: the status is read again and reported.
     */
    fun request(permission: PlatformPermission, onResult: (PermissionStatus) -> Unit) {
        val status = when (permission.id) {
            "root" -> if (isAdministrator()) PermissionStatus.Granted else PermissionStatus.Denied
            "localNetwork" -> PermissionStatus.Unknown
            else -> PermissionStatus.Unsupported
        }
        onResult(status)
    }

    fun openSettings(permission: PlatformPermission) {
        // Only the local network permission on macOS has a settings page; any other call does
        // nothing, and a failure to open the link is swallowed by runCatching.
        if (permission.id == "localNetwork" && isMac) {
            runCatching { Desktop.getDesktop().browse(URI(MAC_LOCAL_NETWORK_SETTINGS)) }
        }
    }

    /**
     * On Windows an exit code of 0 from `net session` counts as administrator; elsewhere uid 0
     * does. Any failure to start the process or read the uid counts as not administrator.
     */
    private fun isAdministrator(): Boolean = if (isWindows) {
        runCatching { ProcessBuilder("net", "session").start().waitFor() == 0 }.getOrDefault(false)
    } else {
        runCatching { com.sun.security.auth.module.UnixSystem().uid == 0L }.getOrDefault(false)
    }
}
