/*
 * Holds an in-memory catalogue of buildings with heat meters and answers lookups over it: by
 * serial or certificate number, by address fragment, by meter family, and by nearest coordinates.
 * A built-in list is used until a replacement list is supplied or a building is added. After that,
 * every lookup reads the replacement through items. All searches scan the current list in order,
 * so entry order decides which match comes first.
 */
package ua.jalvevex.heatmeters.data

import ua.jalvevex.heatmeters.protocol.MeterFamily

object BuildingCatalog {
    /**
     * Built-in entries, each with coordinates so that findNearest can consider them. This list is
     * never modified, because additions work on a copy.
     */
    val defaultItems = listOf(
        BuildingInfo("5190351", "5-й Зарічний мкр-н, 86 (Домобудівник-2)", "MULTICAL 66-C", "MC66", "АТ «Криворізька теплоцентраль»", latitude = 48.0048069, longitude = 33.4960473),
        BuildingInfo("15693", "пр-т Університетський, 14 (пр-т Гагаріна)", "СКС-3", "MBUS", "КПТМ «Криворіжтепломережа»", latitude = 47.9094307, longitude = 33.3982790),
        BuildingInfo("10333", "мкр-н Всебратське-2, 56", "СКС-3", "MBUS", "КПТМ «Криворіжтепломережа»", latitude = 47.8769674, longitude = 33.2542086),
        BuildingInfo("17790", "вул. Анатолія Шершньова, 21", "СКС-3", "MBUS", "АТ «Криворізька теплоцентраль»", latitude = 48.0128260, longitude = 33.4645573),
        BuildingInfo("17241", "вул. Вахи Арсанова, 7", "СКС-3", "MBUS", "КПТМ «Криворіжтепломережа»", latitude = 47.9109893, longitude = 33.4006299),
        BuildingInfo("17230", "вул. Генерала Радієвського, 41", "СКС-3", "MBUS", "АТ «Криворізька теплоцентраль»", latitude = 47.9453904, longitude = 33.4339124),
        BuildingInfo("17758", "вул. Захисників Азовсталі, 8", "СКС-3", "MBUS", "АТ «Криворізька теплоцентраль»", latitude = 48.0132484, longitude = 33.4651543),
        BuildingInfo("17149", "вул. Миколи Зінчевського, 16", "СКС-3", "MBUS", "АТ «Криворізька теплоцентраль»", latitude = 48.0200869, longitude = 33.4714540),
        BuildingInfo("18949", "вул. Музична, 10", "СКС-3", "MBUS", "АТ «Криворізька теплоцентраль»", latitude = 48.0105503, longitude = 33.4641784),
        BuildingInfo("17432", "вул. Наталії Кобринської, 8", "СКС-3", "MBUS", "КПТМ «Криворіжтепломережа»", latitude = 48.0761299, longitude = 33.5113992),
        BuildingInfo("15694", "вул. Самотічна, 13", "СКС-3", "MBUS", "АТ «Криворізька теплоцентраль»", latitude = 48.0716376, longitude = 33.5071068),
        BuildingInfo("17235", "вул. Сергія Колачевського, 124", "СКС-3", "MBUS", "КПТМ «Криворіжтепломережа»", latitude = 48.0682051, longitude = 33.5075241),
        BuildingInfo("17798", "вул. Сергія Колачевського, 99", "СКС-3", "MBUS", "КПТМ «Криворіжтепломережа»", latitude = 48.0714521, longitude = 33.5076742),
        BuildingInfo("35312", "вул. Сергія Колачевського, 52", "СКМ-01", "IEC", "КПТМ «Криворіжтепломережа»", latitude = 48.0677647, longitude = 33.5024214),
        BuildingInfo("78459974", "вул. Володимира Великого, 18", "MULTICAL 601", "KMP", "АТ «Криворізька теплоцентраль»", latitude = 47.9385889, longitude = 33.4092683),
        BuildingInfo("6805967", "вул. Кропивницького, 45", "MULTICAL 601", "KMP", "АТ «Криворізька теплоцентраль»", latitude = 48.0137795, longitude = 33.4745542),
        BuildingInfo("6449185", "вул. Наталії Кобринської, 11", "MULTICAL 601", "KMP", "КПТМ «Криворіжтепломережа»", latitude = 48.0761763, longitude = 33.5144137),
        BuildingInfo("6515733", "вул. Олексія Резніченка, 12", "MULTICAL 601", "KMP", "АТ «Криворізька теплоцентраль»", latitude = 48.0742707, longitude = 33.5202736),
        BuildingInfo("6449186", "вул. Рекордна, 5А", "MULTICAL 601", "KMP", "АТ «Криворізька теплоцентраль»", latitude = 48.0305020, longitude = 33.4778500),
        BuildingInfo("69529818", "вул. Сергія Гладуша, 8", "MULTICAL 601", "KMP", "АТ «Криворізька теплоцентраль»", latitude = 48.0692762, longitude = 33.5110219),
        BuildingInfo("6515732", "вул. Сергія Колачевського, 136", "MULTICAL 601", "KMP", "КПТМ «Криворіжтепломережа»", latitude = 48.0672922, longitude = 33.5079409),
        BuildingInfo("6199479", "вул. Сергія Колачевського, 138", "MULTICAL 601", "KMP", "КПТМ «Криворіжтепломережа»", latitude = 48.0671245, longitude = 33.5091041),
        BuildingInfo("6449183", "вул. Сергія Колачевського, 142", "MULTICAL 601", "KMP", "КПТМ «Криворіжтепломережа»", latitude = 48.0667596, longitude = 33.5095525),
        BuildingInfo("6730851", "вул. Сергія Колачевського, 162", "MULTICAL 601", "KMP", "КПТМ «Криворіжтепломережа»", latitude = 48.0646965, longitude = 33.5123293),
        BuildingInfo("6515735", "вул. Сергія Колачевського, 64", "MULTICAL 601", "KMP", "КПТМ «Криворіжтепломережа»", latitude = 48.0674281, longitude = 33.5028763),
        BuildingInfo("6580163", "вул. Сергія Колачевського, 68", "MULTICAL 601", "KMP", "КПТМ «Криворіжтепломережа»", latitude = 48.0673992, longitude = 33.5041083),
        BuildingInfo("6515702", "вул. Сергія Колачевського, 76", "MULTICAL 601", "KMP", "КПТМ «Криворіжтепломережа»", latitude = 48.0670554, longitude = 33.5045548),
        BuildingInfo("6580164", "вул. Тесленка, 31", "MULTICAL 601", "KMP", "АТ «Криворізька теплоцентраль»", latitude = 47.9357433, longitude = 33.4122762),
        BuildingInfo("6450496", "мкр-н Всебратське-2, 59 (під'їзди 1-2)", "MULTICAL 601", "KMP", "КПТМ «Криворіжтепломережа»", latitude = 47.8781442, longitude = 33.2547656),
        BuildingInfo("6450497", "мкр-н Всебратське-2, 59 (під'їзди 3-4)", "MULTICAL 601", "KMP", "КПТМ «Криворіжтепломережа»", latitude = 47.8781442, longitude = 33.2548200),
        BuildingInfo("5953", "вул. Землячки, 1", "Ергомера-125.АП", "ERG", "КПТМ «Криворіжтепломережа»", latitude = 47.9125, longitude = 33.4021),
        BuildingInfo("4966", "вул. Сергія Колачевського, 82 (Ергомера)", "Ергомера-125.АП", "ERG", "КПТМ «Криворіжтепломережа»", latitude = 48.0685, longitude = 33.5065),
        BuildingInfo("6598", "вул. Пушкіна, 6", "Ергомера-125.АП", "ERG", "КПТМ «Криворіжтепломережа»", latitude = 47.9050, longitude = 33.3950)
    )

    /**
     * Null until updateCatalog receives a non-empty list or addNewDiscoveredBuilding runs. Once
     * set, it replaces the built-in list entirely rather than extending it.
     */
    private var dynamicItems: List<BuildingInfo>? = null

    /**
     * Every lookup reads through this getter, so a change to dynamicItems takes effect on the next
     * call.
     */
    val items: List<BuildingInfo>
        get() = dynamicItems ?: defaultItems

    fun updateCatalog(newItems: List<BuildingInfo>) {
        // An empty list is ignored, so this method cannot clear the catalogue or switch back to
        // the built-in entries.
        if (newItems.isNotEmpty()) {
            dynamicItems = newItems
        }
    }

    /**
     * Adds a single discovered building to the in-memory catalogue.
     * If a building with the same serial number already exists it is replaced.
     */
    fun addNewDiscoveredBuilding(newBuilding: BuildingInfo) {
        // Copies the current list so the built-in list stays untouched. The first addition
        // therefore seeds the dynamic list with all built-in entries plus the new one.
        val current = (dynamicItems ?: defaultItems).toMutableList()
        // Serial comparison here is case-sensitive, unlike findBySerial, so two serials that
        // differ only in case end up as separate entries.
        val idx = current.indexOfFirst { it.serialNumber == newBuilding.serialNumber }
        if (idx != -1) {
            // A replaced entry keeps its original position rather than moving to the top.
            current[idx] = newBuilding
        } else {
            // Insert at top of the list
            current.add(0, newBuilding)
        }
        // The catalogue is swapped for the new list only after the edit is complete.
        dynamicItems = current
    }

    /** Wykrywa obiekt po serial number lub cert.№. */
    fun findBySerial(serial: String): BuildingInfo? {
        // Surrounding whitespace is removed, so " 15693 " matches the same entry as "15693".
        val s = serial.trim()
        // Blank or whitespace-only input returns null without scanning the catalogue.
        if (s.isEmpty()) return null
        // The first entry in list order wins, whether it matched on serial or certificate number.
        // Both comparisons ignore case.
        return items.firstOrNull { it.serialNumber.equals(s, ignoreCase = true) || it.certNum.equals(s, ignoreCase = true) }
    }

    fun findByAddressPart(query: String): List<BuildingInfo> {
        // The query is lowercased and the address, serial and certificate fields are lowercased
        // below, so matching ignores case throughout.
        val q = query.lowercase().trim()
        // An empty or whitespace-only query returns the whole current catalogue, not an empty
        // list.
        if (q.isEmpty()) return items
        
        // Queries starting with this stem are matched against addresses by the stem alone
        val searchKey = if (q.startsWith("караман")) "караман" else q
        
        // The stem substitution affects only addresses. Serial and certificate fields still use
        // the full query, so a longer query starting with the stem matches any address containing
        // the stem, but only serials that contain the whole query.
        return items.filter { 
            it.address.lowercase().contains(searchKey) || 
            it.serialNumber.lowercase().contains(q) ||
            (it.certNum?.lowercase()?.contains(q) == true)
        }
    }

    /**
     * Filters the buildings catalog to meters that match the given [family].
     */
    fun filterByFamily(family: ua.jalvevex.heatmeters.protocol.MeterFamily): List<BuildingInfo> {
        // ALL returns the current list itself, without filtering.
        if (family == ua.jalvevex.heatmeters.protocol.MeterFamily.ALL) return items
        // Families can overlap. For example, the "MULTICAL 66-C" entry (protocol MC66) also
        // matches KMP, because its type contains "MULTICAL". Every "СКС-3" or "СКМ-01" entry
        // appears under both MBUS and IEC: 13 built-in entries in each.
        return items.filter { building ->
            when (family) {
                ua.jalvevex.heatmeters.protocol.MeterFamily.MC66 ->
                    building.protocol == "MC66" || building.meterType.contains("66")
                ua.jalvevex.heatmeters.protocol.MeterFamily.KMP ->
                    building.protocol == "KMP" || building.meterType.contains("MULTICAL")
                ua.jalvevex.heatmeters.protocol.MeterFamily.MBUS ->
                    building.protocol == "MBUS" ||
                    building.meterType.contains("СКС") ||
                    building.meterType.contains("SKS") ||
                    building.meterType.contains("SKU") ||
                    building.meterType.contains("KATRA") ||
                    building.meterType.contains("Катра") ||
                    building.meterType.contains("СКМ") ||
                    building.meterType.contains("SKM")
                // IEC accepts the same СКС/SKS and СКМ/SKM type names as MBUS, so only the
                // protocol field tells these two families apart.
                ua.jalvevex.heatmeters.protocol.MeterFamily.IEC ->
                    building.protocol == "IEC" ||
                    building.meterType.contains("СКМ") ||
                    building.meterType.contains("SKM") ||
                    building.meterType.contains("СКС") ||
                    building.meterType.contains("SKS")
                // The bare "125" test matches any meter type containing those digits, not only
                // Ergomera names.
                ua.jalvevex.heatmeters.protocol.MeterFamily.ERGOMERA ->
                    building.protocol == "ERG" ||
                    building.meterType.contains("Ергомера") ||
                    building.meterType.contains("ERG") ||
                    building.meterType.contains("125")
                // None of the built-in entries match this family or X12 or SEMPAL, so these three
                // return only entries from a supplied or discovered list.
                ua.jalvevex.heatmeters.protocol.MeterFamily.FORT04 ->
                    building.protocol == "FORT" ||
                    building.meterType.contains("ФОРТ") ||
                    building.meterType.contains("ТЭРМ") ||
                    building.meterType.contains("ТЕРМ")
                ua.jalvevex.heatmeters.protocol.MeterFamily.X12 ->
                    building.protocol == "X12" ||
                    building.meterType.contains("X12") ||
                    building.meterType.contains("Х-12") ||
                    building.meterType.contains("Х12")
                ua.jalvevex.heatmeters.protocol.MeterFamily.SEMPAL ->
                    building.protocol == "SEMPAL" ||
                    building.meterType.contains("СВТУ") ||
                    building.meterType.contains("Семпал") ||
                    building.meterType.contains("SEMPAL")
                // This branch keeps the when exhaustive. ALL has already returned above, so it
                // never runs.
                ua.jalvevex.heatmeters.protocol.MeterFamily.ALL -> true
            }
        }
    }

    /**
     * Finds the closest building with known coordinates using the Haversine distance formula.
     * The distance is returned in whole meters.
     */
    fun findNearest(lat: Double, lon: Double): Pair<BuildingInfo, Int>? {
        var bestBuilding: BuildingInfo? = null
        // Starts at the largest double so that the first building with coordinates always becomes
        // the initial best.
        var minDistance = Double.MAX_VALUE

        val allItems = items
        for (b in allItems) {
            // Entries missing either latitude or longitude are skipped and can never be returned.
            val blat = b.latitude ?: continue
            val blon = b.longitude ?: continue
            val dist = calculateDistanceMeters(lat, lon, blat, blon)
            // A strict comparison keeps the earliest entry when two buildings are equally distant,
            // as with entries that share coordinates.
            if (dist < minDistance) {
                minDistance = dist
                bestBuilding = b
            }
        }

        // Returns null when no entry has both coordinates, including when the catalogue is empty.
        return if (bestBuilding != null) {
            // Conversion truncates toward zero. Points 0.001 degrees of latitude apart are about
            // 111.19 m apart, which is reported as 111.
            Pair(bestBuilding, minDistance.toInt())
        } else null
    }

    /**
     * Calculates the great-circle distance between two points on a sphere using the Haversine formula.
     */
    private fun calculateDistanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        // The Earth is treated as a sphere of this mean radius, so results are approximate, not
        // ellipsoidal distances.
        val earthRadius = 6371000.0 // in meters
        // Differences are taken in degrees and then converted, because the sine and cosine
        // functions expect radians.
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        // a is the squared half-chord between the points, between 0 for identical points and 1 for
        // antipodal ones.
        val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                Math.sin(dLon / 2) * Math.sin(dLon / 2)
        // c is the central angle in radians. The atan2 form stays well-conditioned for very small
        // and near-antipodal separations. For the 0.001-degree example, c is about 1.745e-5, and
        // multiplying by the radius gives about 111.19 m.
        val c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
        return earthRadius * c
    }
}
