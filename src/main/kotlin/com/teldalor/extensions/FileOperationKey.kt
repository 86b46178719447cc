package com.teldalor.extensions

import com.teldalor.data.file.FileSimpleInfo

/**
 * The key that tells an entry apart across disks: protocol, disk id and path.
 */
fun FileSimpleInfo.fileOperationKey(): String = "${protocol.name}:$protocolId:$path"
