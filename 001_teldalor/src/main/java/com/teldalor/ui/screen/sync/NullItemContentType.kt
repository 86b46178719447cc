package com.teldalor.ui.screen.sync

// Default content type: every item reports null.
internal val nullItemContentType: (Any?) -> Any? = { null }
