package com.teldalor.data.main

/**
 * A disk the file screen can browse: the local disk, a device, a share or a network storage.
 */
interface DiskBase {
    val name: String

    /** The separator of paths on this disk. */
    val pathSeparator: String
}
