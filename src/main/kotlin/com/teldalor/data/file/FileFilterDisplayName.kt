package com.teldalor.data.file

import com.teldalor.db.FileFilter

/**
 * The label of a file-type filter: its type's name.
 */
fun FileFilter.displayName(): String = type.name
