/*
 * A key function that yields null for any item it receives.
 */
package com.teldalor.ui.screen.sync

private val ItemsDefaultKey: (Any) -> Nothing? = { null }
