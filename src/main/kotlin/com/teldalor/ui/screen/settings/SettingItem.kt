package com.teldalor.ui.screen.settings

/**
 * 设置项数据类
 */
internal data class SettingItem(
    val id: String,
    val title: String,
    val subtitle: String,
    val onClick: () -> Unit
)
