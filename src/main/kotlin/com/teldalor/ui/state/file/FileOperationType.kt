package com.teldalor.ui.state.file

/**
 * What to do when a copied or moved item meets one of the same name at its destination:
 * overwrite it ([Replace]), skip the item ([Jump]) or keep both under a new name ([Reserve]).
 */
enum class FileOperationType {
    Replace,
    Jump,
    Reserve,
}
