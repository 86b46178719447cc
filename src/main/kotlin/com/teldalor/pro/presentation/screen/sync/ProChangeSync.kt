package com.teldalor.pro.presentation.screen.sync

/**
 * Stops listening for account-side sync changes; nothing listens while signed out.
 */
fun unregisterProChangeSync() {}
