package ua.jalvevex.heatmeters.ui

import android.app.Application
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ua.jalvevex.heatmeters.data.BuildingCatalog
import ua.jalvevex.heatmeters.data.BuildingInfo
import ua.jalvevex.heatmeters.gps.GpsLocationHelper
import ua.jalvevex.heatmeters.protocol.MeterFamily
import ua.jalvevex.heatmeters.usb.UsbSerialManager

class ReaderViewModel(application: Application) : AndroidViewModel(application) {

    private val usbManager: UsbSerialManager

    private val _uiState: MutableStateFlow<UiState>

    fun requestGpsLocation() {
        // A second tap while locating is ignored, so only one location lookup runs at a time.
        if (_uiState.value.isGpsLocating) return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isGpsLocating = true)
            addLog("📍 GPS: Визначення координат та пошук найближчого об'єкта...")
            val context = getApplication<Application>()
            val location = GpsLocationHelper.getCurrentLocation(context)
            if (location != null) {
                val (lat, lon) = location
                val nearest = BuildingCatalog.findNearest(lat, lon)
                // The dialog opens only for a nearest building within 500 m, using the same limit
                // as the log branch below. A building farther away is still kept in
                // gpsNearestInfo.
                _uiState.value = _uiState.value.copy(
                    gpsLocation = location,
                    gpsNearestInfo = nearest,
                    showGpsPromptDialog = nearest != null && nearest.second <= 500,
                    isGpsLocating = false
                )
                if (nearest != null && nearest.second <= 500) {
                    addLog("📍 GPS знайдено: ${nearest.first.address} (${nearest.second} м, № ${nearest.first.serialNumber})")
                } else {
                    // Locale.US keeps the decimal point as "." whatever the phone locale is. For
                    // example, 50.4501 and 30.5234 become "50.45010, 30.52340".
                    val coordsStr = String.format(Locale.US, "%.5f, %.5f", lat, lon)
                    addLog("📍 GPS: Координати [$coordsStr]. Поблизу (<500м) немає об'єктів.")
                    Toast.makeText(context, "📍 GPS визначено, поблизу немає об'єктів", Toast.LENGTH_SHORT).show()
                }
            } else {
                // isGpsLocating is reset on failure too, otherwise the guard above would block
                // every later request.
                _uiState.value = _uiState.value.copy(isGpsLocating = false)
                addLog("⚠️ Не вдалося визначити GPS (увімкніть геолокацію на телефоні)")
                Toast.makeText(context, "⚠️ Увімкніть GPS геолокацію", Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun confirmGpsBuilding(building: BuildingInfo) {
        // Branch order matters because the first match wins, and a meterType substring in an
        // earlier branch beats the protocol of a later one. For example, protocol "KMP" with a
        // meterType containing "66" resolves to MC66.
        val targetFamily = when {
            building.protocol == "MC66" || building.meterType.contains("66") -> MeterFamily.MC66
            building.protocol == "MBUS" || building.meterType.contains("СКС") || building.meterType.contains("QALCO") -> MeterFamily.MBUS
            building.protocol == "KMP" || building.meterType.contains("MULTICAL") -> MeterFamily.KMP
            building.protocol == "IEC" || building.meterType.contains("СКМ") -> MeterFamily.IEC
            // "125" is a plain substring test, so any meterType containing those digits maps to
            // ERGOMERA unless an earlier branch matched.
            building.protocol == "ERG" || building.meterType.contains("Ергомера") || building.meterType.contains("ERG") || building.meterType.contains("125") -> MeterFamily.ERGOMERA
            else -> MeterFamily.ALL
        }

        // The family is read before the state update so the change can be logged. Nothing is
        // logged when it is unchanged.
        val prevFamily = _uiState.value.selectedMeterFamily
        _uiState.value = _uiState.value.copy(
            lastGpsBuilding = building,
            lastGpsBuildingFamily = targetFamily,
            showGpsPromptDialog = false
        )

        if (prevFamily != targetFamily) {
            logConfigEvent("ЗМІНА СІМЕЙСТВА ЗА GPS: ${prevFamily.title} → ${targetFamily.title} (об'єкт: ${building.address})")
        }
        addLog("✓ Підтверджено об'єкт за GPS: ${building.address} (№ ${building.serialNumber}, ${targetFamily.title})")
    }

    fun dismissGpsPrompt() {
        _uiState.value = _uiState.value.copy(showGpsPromptDialog = false)
    }

    fun probeSerialPort() {
        // isReading is shared by probe, optical test and readout, so only one port operation
        // starts at a time.
        if (_uiState.value.isReading) return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isReading = true, errorMessage = "Тестовий запит до порту...")
            val config = _uiState.value.serialConfig
            val result = usbManager.probeWithConfig(config) { prog ->
                _uiState.value = _uiState.value.copy(readProgress = prog)
            }
            _uiState.value = _uiState.value.copy(isReading = false)
            // The success signal is tied to the probe's result text containing "Отримано", not to
            // the call merely returning.
            if (result.contains("Отримано")) playSuccessSignal()
        }
    }

    fun testOpticalHead() {
        if (_uiState.value.isReading) return
        if (!usbManager.isDeviceConnected()) {
            setError("Оптична головка не підключена до телефону!")
            return
        }

        // Here the method returns right after asking for permission and does not wait for it. The
        // user has to start the test again once it is granted.
        if (!usbManager.hasUsbPermission()) {
            addLog("Немає дозволу на USB! Відкриваємо запит системи...")
            usbManager.requestUsbPermission()
            _uiState.value = _uiState.value.copy(
                errorMessage = "Надайте дозвіл у спливаючому вікні Android!"
            )
            return
        }

        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                isReading = true,
                readProgress = null,
                errorMessage = "Тестування ІЧ-передавача... Дивіться через камеру!"
            )

            usbManager.testOpticalHead { progress ->
                _uiState.value = _uiState.value.copy(readProgress = progress)
            }

            _uiState.value = _uiState.value.copy(
                isReading = false,
                errorMessage = "Тест оптоголовки завершено ✓"
            )
            playSuccessSignal()
        }
    }

    fun stopReadout() {
        // A stop is only requested while a read is running. Days already received are meant to be
        // kept.
        if (_uiState.value.isReading) {
            addLog("⏹️ Зупинка зчитування користувачем (збереження вже отриманих діб)...")
            usbManager.requestStop()
        }
    }

}
