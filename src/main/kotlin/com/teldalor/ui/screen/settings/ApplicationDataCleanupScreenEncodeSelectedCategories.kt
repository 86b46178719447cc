/*
 * Keeps a reference to the name property of a cleanup category, for turning selected categories
 * into text.
 */
package com.teldalor.ui.screen.settings

import com.teldalor.cleanup.ApplicationDataCleanupCategory

private val encodeSelectedCategories = ApplicationDataCleanupCategory::name
