/*
 * Gson type token for reading one JSON object as a string-keyed map.
 */
package ua.jalvevex.heatmeters.sync

import com.google.gson.reflect.TypeToken

class MeterStatusItemType : TypeToken<Map<String, Any>>()
