package ua.jalvevex.heatmeters.ui

// Default content type for list items: none
object DefaultItemKey : (Any?) -> Any? {
    /**
     * Always null, so every item shares one content type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
