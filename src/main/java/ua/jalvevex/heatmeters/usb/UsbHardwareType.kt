package ua.jalvevex.heatmeters.usb

/**
 * Що під'єднано до телефону: оптоголовка чи COM-кабель RS-232. UsbSerialManager розрізняє їх за
 * мікросхемою USB-адаптера.
 */
enum class UsbHardwareType(val label: String, val icon: String, val isCable: Boolean) {
    /**
     * isCable picks the cable presets and cable AUTO order for readouts.
     */
    OPTICAL_HEAD("Оптоголовка", "🔦", false),
    RS232_CABLE("COM-кабель RS-232", "🔌", true)
}
