/*
 * Describes how a serial port is set up to read a meter. A config is either automatic detection
 * over an optical head or a cable, or a manual protocol with a baud rate, a frame format and
 * DTR/RTS line levels. Three derived flags and getSummary classify a config from useManualConfig
 * and protocol, and getSummary also renders it as a one-line label. The companion holds ready-made
 * instances, built once in declaration order, and groups them into an optical list and a cable
 * list. Being a data class, a config is immutable, variations come from copy(), and equality
 * compares every field, presetName included.
 */
package ua.jalvevex.heatmeters.usb

/**
 * protocol is matched as a plain string against the values in its trailing comment, and parity
 * uses 0, 1 and 2 as noted. dataBits and stopBits are counts shown as given, and an empty
 * presetName adds no prefix in getSummary.
 */
data class SerialConfig(
    val useManualConfig: Boolean = false,
    val protocol: String = "AUTO", // AUTO, AUTO_OPTICAL, AUTO_CABLE, KMP, MBUS, IEC, MC66, ERG, FORT, X12, SEMPAL
    val baudRate: Int = 1200,
    val dataBits: Int = 8,
    val stopBits: Int = 2,
    val parity: Int = 0, // 0: None, 1: Odd, 2: Even
    val dtr: Boolean = true,
    val rts: Boolean = false,
    val iecAddress: String = "",
    val presetName: String = ""
) {
    /**
     * True when manual mode is off, whatever protocol holds. It is also true when protocol is one
     * of the three automatic values, even with manual mode on. Example:
     * SerialConfig(useManualConfig = true, protocol = "KMP") gives false, while the same call with
     * useManualConfig = false gives true.
     */
    val isAuto: Boolean get() = !useManualConfig || protocol == "AUTO" || protocol == "AUTO_OPTICAL" || protocol == "AUTO_CABLE"

    /**
     * Looks only at protocol, not at useManualConfig, so AUTO_CABLE counts as cable auto in both
     * modes. It is the one automatic value that isOpticalAuto excludes.
     */
    val isCableAuto: Boolean get() = protocol == "AUTO_CABLE"

    /**
     * Same test as isAuto with the cable case removed first. For any config at most one of
     * isCableAuto and isOpticalAuto holds, and when isAuto is true exactly one does. Default
     * SerialConfig() gives isAuto true, isOpticalAuto true and isCableAuto false.
     */
    val isOpticalAuto: Boolean get() = !isCableAuto && (!useManualConfig || protocol == "AUTO" || protocol == "AUTO_OPTICAL")

    /**
     * Branch order mirrors the flags. The cable check comes first so a cable-auto config never
     * falls into the manual branch, and every remaining automatic case lands in else. presetName
     * is read only in the manual branch, and the automatic branches return fixed text.
     */
    fun getSummary(): String = when {
        protocol == "AUTO_CABLE" -> "🤖 АВТО: Шнур (COM-кабель RS-232)"
        // Matches exactly the configs for which isAuto is false. Trace for
        // PRESET_SKS3_MBUS_9600_8E1: parity 2 gives "E", DTR false gives "0" and RTS true gives
        // "1", so the label is its presetName followed by ": MBUS: 9600 8E1 (DTR=0, RTS=1)".
        useManualConfig && protocol != "AUTO" && protocol != "AUTO_OPTICAL" -> {
            // Parity values outside 0..2 show as "?" instead of failing, so an out-of-range stored
            // value still yields a label.
            val pStr = when(parity) { 0 -> "N"; 1 -> "O"; 2 -> "E"; else -> "?" }
            val dtrStr = if (dtr) "1" else "0"
            val rtsStr = if (rts) "1" else "0"
            // The colon separator is added only when a name exists. A manual config with an empty
            // presetName therefore starts directly with the protocol; for example,
            // SerialConfig(useManualConfig = true, protocol = "KMP") gives "KMP: 1200 8N2 (DTR=1,
            // RTS=0)".
            val nameStr = if (presetName.isNotEmpty()) "$presetName: " else ""
            "$nameStr$protocol: $baudRate $dataBits$pStr$stopBits (DTR=$dtrStr, RTS=$rtsStr)"
        }
        else -> "🤖 АВТО: Оптоголовка (Автовизначення)"
    }

    /**
     * Values here are created once, in declaration order, when the companion is first used. The
     * aliases and lists below share those same instances rather than copies.
     */
    companion object {
        /**
         * The automatic presets keep useManualConfig false, so getSummary ignores their presetName
         * and returns its own fixed text, which here matches the name.
         */
        val AUTO_OPTICAL = SerialConfig(protocol = "AUTO_OPTICAL", presetName = "🤖 АВТО: Оптоголовка (Автовизначення)")
        val AUTO_CABLE = SerialConfig(protocol = "AUTO_CABLE", presetName = "🤖 АВТО: Шнур (COM-кабель RS-232)")
        /**
         * An alias, not a copy: AUTO and AUTO_OPTICAL are the same instance, so choosing AUTO
         * yields the optical automatic mode.
         */
        val AUTO = AUTO_OPTICAL

        // Оптические пресеты
        val PRESET_MULTICAL_1200_8N2 = SerialConfig(
            useManualConfig = true, protocol = "KMP", baudRate = 1200,
            dataBits = 8, stopBits = 2, parity = 0, dtr = true, rts = true,
            presetName = "🔦 Оптоголовка MULTICAL 601/602 (DTR=1, RTS=1)"
        )

        /**
         * Identical to the preset above except that dtr is false, so only the DTR line level
         * differs. With 1200 baud, 8 data bits, no parity and 2 stop bits, its summary reads "1200
         * 8N2".
         */
        val PRESET_MULTICAL_1200_8N2_OG1 = SerialConfig(
            useManualConfig = true, protocol = "KMP", baudRate = 1200,
            dataBits = 8, stopBits = 2, parity = 0, dtr = false, rts = true,
            presetName = "🔦 Оптоголовка OG-1: MULTICAL (DTR=0, RTS=1)"
        )

        /**
         * Swaps the line levels of the first preset: DTR is high and RTS is low.
         */
        val PRESET_MULTICAL_1200_8N2_KAMSTRUP = SerialConfig(
            useManualConfig = true, protocol = "KMP", baudRate = 1200,
            dataBits = 8, stopBits = 2, parity = 0, dtr = true, rts = false,
            presetName = "🔦 Оптоголовка Kamstrup OEM (DTR=1, RTS=0)"
        )

        /**
         * Same line levels as the first preset but with one stop bit, giving "8N1" in the summary.
         */
        val PRESET_MULTICAL_1200_8N1 = SerialConfig(
            useManualConfig = true, protocol = "KMP", baudRate = 1200,
            dataBits = 8, stopBits = 1, parity = 0, dtr = true, rts = true,
            presetName = "🔦 Оптоголовка MULTICAL (1200 8N1)"
        )

        /**
         * Every MBUS preset in this file sets iecAddress to "254". The IEC and MC66 presets set it
         * empty, and the KMP, ERG, FORT, X12 and SEMPAL presets leave the default.
         */
        val PRESET_SKS3_MBUS_9600_8N1 = SerialConfig(
            useManualConfig = true, protocol = "MBUS", baudRate = 9600,
            dataBits = 8, stopBits = 1, parity = 0, dtr = false, rts = true, iecAddress = "254",
            presetName = "🔦 Оптоголовка СКС-3 / Qalcomet (M-Bus 9600)"
        )

        /**
         * Differs from the preset above only in parity 2, so the frame becomes 8E1.
         */
        val PRESET_SKS3_MBUS_9600_8E1 = SerialConfig(
            useManualConfig = true, protocol = "MBUS", baudRate = 9600,
            dataBits = 8, stopBits = 1, parity = 2, dtr = false, rts = true, iecAddress = "254",
            presetName = "🔦 Оптоголовка СКС-3 (9600 8E1)"
        )

        val PRESET_SKM_MBUS_4800_8E1 = SerialConfig(
            useManualConfig = true, protocol = "MBUS", baudRate = 4800,
            dataBits = 8, stopBits = 1, parity = 2, dtr = false, rts = true, iecAddress = "254",
            presetName = "🔦 СКМ-1 / Katra M-Bus (4800 8E1)"
        )

        val PRESET_SKM_MBUS_4800_8N1 = SerialConfig(
            useManualConfig = true, protocol = "MBUS", baudRate = 4800,
            dataBits = 8, stopBits = 1, parity = 0, dtr = false, rts = true, iecAddress = "254",
            presetName = "🔌 СКМ-1 / Katra M-Bus (4800 8N1)"
        )

        val PRESET_SKS3_MBUS_2400_8E1 = SerialConfig(
            useManualConfig = true, protocol = "MBUS", baudRate = 2400,
            dataBits = 8, stopBits = 1, parity = 2, dtr = false, rts = true, iecAddress = "254",
            presetName = "🔦 Оптоголовка СКС-3 (2400 8E1)"
        )

        /**
         * The IEC presets at 300 baud use 7 data bits with even parity, shown as "7E1". This
         * preset and the next differ only in DTR.
         */
        val PRESET_SKS3_300_7E1_DTR0 = SerialConfig(
            useManualConfig = true, protocol = "IEC", baudRate = 300,
            dataBits = 7, stopBits = 1, parity = 2, dtr = false, rts = true, iecAddress = "",
            presetName = "🔦 Оптоголовка СКС-3 IEC (300 baud)"
        )

        val PRESET_SKS3_300_7E1_DTR1 = SerialConfig(
            useManualConfig = true, protocol = "IEC", baudRate = 300,
            dataBits = 7, stopBits = 1, parity = 2, dtr = true, rts = true, iecAddress = "",
            presetName = "🔦 Оптоголовка СКС-3 IEC (DTR=1)"
        )

        /**
         * Same IEC protocol at 9600 baud with 8N1 framing. The 2400 baud preset below matches it
         * except for the rate.
         */
        val PRESET_SKS3_9600_8N1 = SerialConfig(
            useManualConfig = true, protocol = "IEC", baudRate = 9600,
            dataBits = 8, stopBits = 1, parity = 0, dtr = false, rts = true, iecAddress = "",
            presetName = "🔦 Оптоголовка СКС-3 (9600 8N1)"
        )

        val PRESET_SKS3_2400_8N1 = SerialConfig(
            useManualConfig = true, protocol = "IEC", baudRate = 2400,
            dataBits = 8, stopBits = 1, parity = 0, dtr = false, rts = true, iecAddress = "",
            presetName = "🔦 Оптоголовка СКС-3 (2400 8N1)"
        )

        /**
         * Runs at 300 baud with 7 data bits, even parity, one stop bit, DTR high and RTS low. The
         * next preset uses two stop bits and the opposite line levels, so its summary reads "7E2".
         */
        val PRESET_MC66C_300_7E1 = SerialConfig(
            useManualConfig = true, protocol = "MC66", baudRate = 300,
            dataBits = 7, stopBits = 1, parity = 2, dtr = true, rts = false, iecAddress = "",
            presetName = "🔦 Оптоголовка MULTICAL 66-C (300/1200, DTR=1, RTS=0)"
        )

        val PRESET_MC66C_300_7E2_OG1 = SerialConfig(
            useManualConfig = true, protocol = "MC66", baudRate = 300,
            dataBits = 7, stopBits = 2, parity = 2, dtr = false, rts = true, iecAddress = "",
            presetName = "🔦 Оптоголовка MULTICAL 66-C (OG-1: DTR=0, RTS=1)"
        )

        // Пресеты шнура
        val PRESET_COM_SKM_4800_8N1 = SerialConfig(
            useManualConfig = true, protocol = "MBUS", baudRate = 4800,
            dataBits = 8, stopBits = 1, parity = 0, dtr = true, rts = true, iecAddress = "254",
            presetName = "🔌 COM-кабель СКМ-01 (4800 8N1 ★ Чорний шнур)"
        )

        val PRESET_COM_SKM_4800_8E1 = SerialConfig(
            useManualConfig = true, protocol = "MBUS", baudRate = 4800,
            dataBits = 8, stopBits = 1, parity = 2, dtr = true, rts = true, iecAddress = "254",
            presetName = "🔌 COM-кабель СКМ-01 (4800 8E1 ★ Чорний шнур)"
        )

        val PRESET_COM_SKM_IEC_300 = SerialConfig(
            useManualConfig = true, protocol = "IEC", baudRate = 300,
            dataBits = 7, stopBits = 1, parity = 2, dtr = true, rts = true, iecAddress = "",
            presetName = "🔌 COM-кабель СКМ-01 IEC (300 7E1 ★ Чорний шнур)"
        )

        val PRESET_COM_SKM_2400_8E1 = SerialConfig(
            useManualConfig = true, protocol = "MBUS", baudRate = 2400,
            dataBits = 8, stopBits = 1, parity = 2, dtr = true, rts = true, iecAddress = "254",
            presetName = "🔌 COM-кабель СКМ-01 (2400 8E1, DTR=1, RTS=1)"
        )

        val PRESET_COM_SKS3_9600_8E1 = SerialConfig(
            useManualConfig = true, protocol = "MBUS", baudRate = 9600,
            dataBits = 8, stopBits = 1, parity = 2, dtr = true, rts = true, iecAddress = "254",
            presetName = "🔌 COM-кабель СКС-3 (9600 8E1 ★ Шнур AxIS)"
        )

        val PRESET_COM_SKS3_2400_8E1 = SerialConfig(
            useManualConfig = true, protocol = "MBUS", baudRate = 2400,
            dataBits = 8, stopBits = 1, parity = 2, dtr = true, rts = true, iecAddress = "254",
            presetName = "🔌 COM-кабель СКС-3 (2400 8E1 ★ Шнур AxIS)"
        )

        /**
         * Unlike the other cable SKS3 presets, DTR is false here. The DTR1 variant below has the
         * same settings except dtr and presetName.
         */
        val PRESET_COM_SKS3_9600_8N1 = SerialConfig(
            useManualConfig = true, protocol = "MBUS", baudRate = 9600,
            dataBits = 8, stopBits = 1, parity = 0, dtr = false, rts = true, iecAddress = "254",
            presetName = "🔌 Шнур AxIS для СКС-3 (9600 8N1 ★ Рекомендовано)"
        )

        val PRESET_COM_SKS3_9600_8N1_DTR1 = SerialConfig(
            useManualConfig = true, protocol = "MBUS", baudRate = 9600,
            dataBits = 8, stopBits = 1, parity = 0, dtr = true, rts = true, iecAddress = "254",
            presetName = "🔌 COM-кабель СКС-3 (9600 8N1, DTR=1 Резерв)"
        )

        /**
         * An alias to the same instance as PRESET_COM_SKS3_9600_8N1, whose dtr is already false.
         * The two names compare equal both by reference and by equals.
         */
        val PRESET_COM_SKS3_9600_8N1_DTR0 = PRESET_COM_SKS3_9600_8N1

        val PRESET_COM_MULTICAL_9600_8N1 = SerialConfig(
            useManualConfig = true, protocol = "KMP", baudRate = 9600,
            dataBits = 8, stopBits = 1, parity = 0, dtr = true, rts = true,
            presetName = "🔌 COM-кабель MULTICAL Top (9600)"
        )

        val PRESET_COM_MULTICAL_2400_8N1 = SerialConfig(
            useManualConfig = true, protocol = "KMP", baudRate = 2400,
            dataBits = 8, stopBits = 1, parity = 0, dtr = true, rts = true,
            presetName = "🔌 COM-кабель MULTICAL (2400 baud)"
        )

        val PRESET_COM_MBUS_STANDARD_2400_8E1 = SerialConfig(
            useManualConfig = true, protocol = "MBUS", baudRate = 2400,
            dataBits = 8, stopBits = 1, parity = 2, dtr = false, rts = true, iecAddress = "254",
            presetName = "🔌 COM-кабель M-Bus (2400 8E1)"
        )

        /**
         * At 38400 baud this is the highest rate among these presets. The 9600 preset below keeps
         * the same framing and line levels.
         */
        val PRESET_ERGOMERA_38400_8N1 = SerialConfig(
            useManualConfig = true, protocol = "ERG", baudRate = 38400,
            dataBits = 8, stopBits = 1, parity = 0, dtr = true, rts = true,
            presetName = "🔌 Ергомера-125 (38400 8N1, RS-232/485)"
        )

        val PRESET_ERGOMERA_9600_8N1 = SerialConfig(
            useManualConfig = true, protocol = "ERG", baudRate = 9600,
            dataBits = 8, stopBits = 1, parity = 0, dtr = true, rts = true,
            presetName = "🔌 Ергомера-125 (9600 8N1, Резервний)"
        )

        val PRESET_FORT04_9600_8N1 = SerialConfig(
            useManualConfig = true, protocol = "FORT", baudRate = 9600,
            dataBits = 8, stopBits = 1, parity = 0, dtr = true, rts = true,
            presetName = "🔌 ФОРТ-04 / ТЭРМ-02 (9600 8N1, DTR=1, RTS=1)"
        )

        val PRESET_FORT04_9600_8N1_DTR0 = SerialConfig(
            useManualConfig = true, protocol = "FORT", baudRate = 9600,
            dataBits = 8, stopBits = 1, parity = 0, dtr = false, rts = true,
            presetName = "🔌 ФОРТ-04 / ТЭРМ-02 (9600 8N1, DTR=0, RTS=1)"
        )

        /**
         * The only preset in the cable group with two stop bits, shown as "8N2". The next preset
         * is the same with one stop bit.
         */
        val PRESET_X12_9600_8N2 = SerialConfig(
            useManualConfig = true, protocol = "X12", baudRate = 9600,
            dataBits = 8, stopBits = 2, parity = 0, dtr = true, rts = true,
            presetName = "🔌 Х-12 (9600 8N2, 2 стоп-біти, DTR=1, RTS=1)"
        )

        val PRESET_X12_9600_8N1 = SerialConfig(
            useManualConfig = true, protocol = "X12", baudRate = 9600,
            dataBits = 8, stopBits = 1, parity = 0, dtr = true, rts = true,
            presetName = "🔌 Х-12 (9600 8N1, Резервний)"
        )

        val PRESET_SEMPAL_9600_8N1 = SerialConfig(
            useManualConfig = true, protocol = "SEMPAL", baudRate = 9600,
            dataBits = 8, stopBits = 1, parity = 0, dtr = true, rts = true,
            presetName = "🔌 Семпал СВТУ-10/11 (9600 8N1, RS-232/Оптика)"
        )

        val PRESET_SEMPAL_19200_8N1 = SerialConfig(
            useManualConfig = true, protocol = "SEMPAL", baudRate = 19200,
            dataBits = 8, stopBits = 1, parity = 0, dtr = true, rts = true,
            presetName = "🔌 Семпал СВТУ-10/11 (19200 8N1)"
        )

        val PRESET_SKU4_2400_8E1 = SerialConfig(
            useManualConfig = true, protocol = "MBUS", baudRate = 2400,
            dataBits = 8, stopBits = 1, parity = 2, dtr = false, rts = true, iecAddress = "254",
            presetName = "🔦 Катра / AXIS SKU-4 (M-Bus 2400 8E1)"
        )

        /**
         * Twelve presets in a fixed order, which listOf keeps for any code that iterates the list.
         * Entries are the same instances as the named values, so lookups by reference or by equals
         * both match.
         */
        val opticalPresets = listOf(
            PRESET_MULTICAL_1200_8N2,
            PRESET_MULTICAL_1200_8N2_OG1,
            PRESET_MULTICAL_1200_8N2_KAMSTRUP,
            PRESET_MULTICAL_1200_8N1,
            PRESET_SKS3_MBUS_9600_8N1,
            PRESET_SKS3_MBUS_9600_8E1,
            PRESET_MC66C_300_7E1,
            PRESET_MC66C_300_7E2_OG1,
            PRESET_SKM_MBUS_4800_8E1,
            PRESET_SKU4_2400_8E1,
            PRESET_SKS3_300_7E1_DTR0,
            PRESET_SKS3_2400_8N1
        )

        /**
         * Fourteen cable presets, starting with the DTR-low 9600 8N1 entry. The DTR0 alias needs
         * no separate entry because it is that same instance. The list mixes MBUS, IEC, KMP, ERG,
         * FORT, X12 and SEMPAL, so it is not limited to one protocol.
         */
        val cablePresets = listOf(
            PRESET_COM_SKS3_9600_8N1,
            PRESET_COM_SKS3_9600_8E1,
            PRESET_COM_SKS3_2400_8E1,
            PRESET_COM_SKS3_9600_8N1_DTR1,
            PRESET_COM_SKM_4800_8N1,
            PRESET_COM_SKM_4800_8E1,
            PRESET_COM_SKM_IEC_300,
            PRESET_COM_MULTICAL_9600_8N1,
            PRESET_COM_MULTICAL_2400_8N1,
            PRESET_ERGOMERA_38400_8N1,
            PRESET_FORT04_9600_8N1,
            PRESET_X12_9600_8N2,
            PRESET_SEMPAL_9600_8N1,
            PRESET_COM_MBUS_STANDARD_2400_8E1
        )
    }
}
