/*
 * Gson type token for reading a JSON array of string-keyed objects.
 */
package ua.jalvevex.heatmeters.sync

import com.google.gson.reflect.TypeToken

class CatalogItemType : TypeToken<List<Map<String, Any>>>()
