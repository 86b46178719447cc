package com.teldalor.utils

import java.time.ZoneId

/** The zone sync times are shown and scheduled in: the computer's own. */
fun currentSyncTimeZone(): ZoneId = ZoneId.systemDefault()
