package com.teldalor.data.file

/**
 * The order of a listing: a key and a direction. Folders always come before files.
 */
enum class FileFilterSort {
    NameAsc, NameDesc,
    SizeAsc, SizeDesc,
    TypeAsc, TypeDesc,
    CreatedDateAsc, CreatedDateDesc,
    UpdatedDateAsc, UpdatedDateDesc;

    /**
     * Folders first, then [files] in this order.
     */
    fun sort(files: List<FileSimpleInfo>): List<FileSimpleInfo> {
        val byKey: Comparator<FileSimpleInfo> = when (this) {
            NameAsc, NameDesc -> compareBy(String.CASE_INSENSITIVE_ORDER) { it.name }
            SizeAsc, SizeDesc -> compareBy { it.size }
            TypeAsc, TypeDesc -> compareBy { it.mineType }
            CreatedDateAsc, CreatedDateDesc -> compareBy { it.createdDate }
            UpdatedDateAsc, UpdatedDateDesc -> compareBy { it.updatedDate }
        }
        val ordered = if (name.endsWith("Desc")) byKey.reversed() else byKey
        return files.sortedWith(compareByDescending<FileSimpleInfo> { it.isDirectory }.then(ordered))
    }
}
