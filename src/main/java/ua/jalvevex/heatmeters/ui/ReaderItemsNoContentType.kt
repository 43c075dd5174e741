package ua.jalvevex.heatmeters.ui

/** Тип содержимого по умолчанию для элементов списка: всегда null */
val ReaderItemsNoContentType: (Any?) -> Nothing? = { null }
