/*
 * Returns a handler that shows a short toast; duration 0 is Toast.LENGTH_SHORT.
 */
package ua.jalvevex.heatmeters.ui

public fun alreadySavedToastAction(context: android.content.Context): () -> kotlin.Unit {
    return { android.widget.Toast.makeText(context, "✓ Запис вже успішно збережено на сервері", 0).show() }
}
