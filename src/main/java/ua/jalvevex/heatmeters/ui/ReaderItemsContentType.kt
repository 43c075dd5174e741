package ua.jalvevex.heatmeters.ui

/** Тип содержимого элемента списка по его индексу */
class ReaderItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * index must be within items' bounds, otherwise IndexOutOfBoundsException; the type derives
     * from the item.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
