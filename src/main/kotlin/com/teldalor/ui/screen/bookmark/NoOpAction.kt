/*
 * A shared empty click handler for rows that need no action.
 */
package com.teldalor.ui.screen.bookmark

internal val NoOpAction = {}
