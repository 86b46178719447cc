package com.teldalor.data.main.device

/**
 * The platform another instance runs on.
 */
enum class DeviceType { JVM, Android, IOS, JS }
