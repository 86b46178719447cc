package com.teldalor

import com.teldalor.data.main.device.DeviceType

/** The kind of device this program runs as; the desktop build is a JVM device. */
val platformType: DeviceType = DeviceType.JVM
