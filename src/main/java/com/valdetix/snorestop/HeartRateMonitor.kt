/*
 * Connects to a Bluetooth LE heart-rate sensor, subscribes to its measurement notifications and
 * keeps every reading in a JSON file in app storage. connect opens the GATT link. The callback
 * then discovers services, enables notifications through the characteristic's configuration
 * descriptor, and parses each notification into bpm. That value is prepended to the file, and a
 * toast and dialog are shown on the main thread. disconnect closes the link, and
 * readLatestHeartRate returns the newest stored entry.
 */
package com.valdetix.snorestop

import android.app.Activity
import android.app.Dialog
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.google.gson.Gson

import java.io.File
import java.util.UUID

class HeartRateMonitor(private val context: Context) {

    /**
     * Set by connect and cleared by disconnect; the callbacks use the gatt they are handed, not
     * this field.
     */
    private var bluetoothGatt: BluetoothGatt? = null

    /**
     * Standard Bluetooth SIG UUIDs for the Heart Rate service (0x180D) and its Heart Rate
     * Measurement characteristic (0x2A37).
     */
    private val HEART_RATE_SERVICE_UUID = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")
    private val HEART_RATE_MEASUREMENT_UUID = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb")
    private val gson = Gson()
    /**
     * GATT callbacks are not delivered on the main thread, so every toast and dialog is posted
     * through this handler.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var savedDialog: Dialog? = null

    // Callback for GATT Connection
    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    handler.post { showToast("Verbunden mit ${gatt.device.name}") }
                    // Services must be discovered before notifications can be set up; the result
                    // arrives in onServicesDiscovered.
                    gatt.discoverServices() // Services nachladen
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    handler.post { showToast("Verbindung getrennt") }
                }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            val heartRateService = gatt.getService(HEART_RATE_SERVICE_UUID)
            val heartRateCharacteristic =
                heartRateService?.getCharacteristic(HEART_RATE_MEASUREMENT_UUID)

            if (heartRateCharacteristic != null) {
                // This only enables local delivery; the sensor starts sending once the descriptor
                // write below reaches it.
                gatt.setCharacteristicNotification(heartRateCharacteristic, true)

                val descriptor = heartRateCharacteristic.getDescriptor(
                    UUID.fromString("00002902-0000-1000-8000-00805f9b34fb") // CCC Descriptor
                )
                descriptor?.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                gatt.writeDescriptor(descriptor)
            } else {
                handler.post { showToast("Keine Herzfrequenz-Characteristic gefunden") }
            }
        }

        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            if (characteristic.uuid == HEART_RATE_MEASUREMENT_UUID) {
                // The flags byte sits at offset 0 of the measurement value.
                val flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0)
                // Bit 0x01 of the flags byte chooses a 16-bit reading; otherwise the reading is one
                // byte.
                val format = if (flag and 0x01 != 0) {
                    BluetoothGattCharacteristic.FORMAT_UINT16
                } else {
                    BluetoothGattCharacteristic.FORMAT_UINT8
                }

                // The reading follows the flags at offset 1. For example, flags 0x00 and byte 72
                // give 72 bpm, while flags 0x01 with bytes 0x2C 0x01 read little-endian give 300
                // bpm.
                val heartRate = characteristic.getIntValue(format, 1)
                saveHeartRate(heartRate)

                handler.post {
                    showToast("❤️ Herzfrequenz: $heartRate bpm")
                }
            }
        }
    }

    fun connect(device: BluetoothDevice) {
        bluetoothGatt = device.connectGatt(context, false, gattCallback)
    }

    fun disconnect() {
        bluetoothGatt?.disconnect()
        bluetoothGatt?.close()
        bluetoothGatt = null
    }

    /**
     * The whole file is read, the new entry is put at index 0 and everything is rewritten, so the
     * newest entry is always first, which readLatestHeartRate relies on.
     */
    private fun saveHeartRate(bpm: Int) {
        val entry = HeartRateEntry(System.currentTimeMillis(), bpm)

        val file = File(context.filesDir, "heart_stats.json")
        val entries = if (file.exists()) {
            val json = file.readText()
            gson.fromJson(json, Array<HeartRateEntry>::class.java).toMutableList()
        } else {
            mutableListOf()
        }

        entries.add(0, entry)
        file.writeText(gson.toJson(entries))

        // Each reading replaces the previous dialog. Dialogs need a live activity, so none is shown
        // for another context or once the activity is destroyed.
        handler.post {
            // For a non-Activity context the cast yields null, which is not false, so no dialog is
            // shown.
            if ((context as? Activity)?.isDestroyed != false) return@post
            savedDialog?.dismiss()
            savedDialog = AlertDialog.Builder(context)
                .setTitle("Herzfrequenz gespeichert")
                .setMessage("❤️ $bpm bpm\nGesamt Einträge: ${entries.size}")
                .setPositiveButton("OK", null)
                .show()
        }
    }

    data class HeartRateEntry(
        val timestamp: Long,
        val bpm: Int
    )

    /**
     * Reads from the given context's filesDir rather than the class's. Returns null when no file
     * exists yet, otherwise the first entry, which is the newest.
     */
    fun readLatestHeartRate(context: Context): HeartRateEntry? {
        val file = File(context.filesDir, "heart_stats.json")
        if (!file.exists()) return null

        val entries = gson.fromJson(file.readText(), Array<HeartRateEntry>::class.java)
        return entries.firstOrNull()
    }

    private fun showToast(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}
