package com.teldalor.ui.components.file

// ключ элемента списка по его индексу
private class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    /**
     * items[index] throws if index is outside the item list.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
