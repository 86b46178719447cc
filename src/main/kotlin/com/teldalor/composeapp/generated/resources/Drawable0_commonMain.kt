/*
 * Declares the drawable resources app_icon and tray_icon as lazy extensions on Res.drawable, each
 * backed by one PNG under the shared resource prefix. It also registers both under their plain
 * names for the all-drawables map.
 */
package com.teldalor.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * This path prefix is shared by every item here and is prepended to drawable/<name>.png.
 */
private const val MD: String = "composeResources/com.teldalor.composeapp.generated.resources/"

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  map.put("app_icon", Res.drawable.app_icon)
  map.put("tray_icon", Res.drawable.tray_icon)
}

@delegate:ResourceContentHash(-653529389)
public val Res.drawable.app_icon: DrawableResource by lazy { 
      DrawableResource("drawable:app_icon", setOf(
          ResourceItem(setOf(), "${MD}drawable/app_icon.png", -1, -1),
        ))
    }

@delegate:ResourceContentHash(-443536382)
public val Res.drawable.tray_icon: DrawableResource by lazy { 
      DrawableResource("drawable:tray_icon", setOf(
          ResourceItem(setOf(), "${MD}drawable/tray_icon.png", -1, -1),
        ))
    }
