package ua.jalvevex.heatmeters.ui

/** Ключ элемента списка по его индексу */
class ReaderItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * index must be within items' bounds, otherwise IndexOutOfBoundsException; the key derives
     * from the item.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
