package com.teldalor.data.main

import strings.AppStrings
import java.io.File

/**
 * This machine's file system.
 */
data class Local(
    override val name: String = AppStrings.ui_local,
    override val pathSeparator: String = File.separator,
) : DiskBase
