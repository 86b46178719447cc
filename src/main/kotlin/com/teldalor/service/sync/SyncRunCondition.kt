package com.teldalor.service.sync

/** A condition a task may require before it runs; neither can be read on a desktop. */
enum class SyncRunCondition { Wifi, Charging }
