package com.teldalor.ui.components.dialog

/**
 * Dialog 内容分组的语气。
 */
enum class EditorDialogSectionTone {
    /** 中性分组 */
    Neutral,

    /** 强调分组 */
    Accent,

    /** 警告分组 */
    Warning,

    /** 危险分组 */
    Destructive
}
