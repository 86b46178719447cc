package com.teldalor.ui.components.avatar

/**
 * Тип раскладки редактора аватара.
 */
enum class AvatarEditorLayout {
    /**
     * The editor supports only these two layouts; adding one affects every exhaustive when.
     */
    Compact,
    Expanded
}
