package com.valdetix.snorestop

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * Authenticates with a Mi Band over its auth characteristic: a new key is sent once and kept in
 * the MiBandKeys preferences under the device address; then the band's random number is answered
 * encrypted with that key. Once authenticated, the device is handed on to HeartRateMonitor.
 */
class MiBandAuthManager(private val context: Context) {

    private val AUTH_SERVICE_UUID = UUID.fromString("0000fee1-0000-1000-8000-00805f9b34fb")
    private val AUTH_CHARACTERISTIC_UUID = UUID.fromString("00000009-0000-3512-2118-0009af100700")
    private val CCC_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    private val prefs = context.getSharedPreferences("MiBandKeys", Context.MODE_PRIVATE)
    private val handler = Handler(Looper.getMainLooper())
    private var key = ByteArray(0)

    fun startAutoAuth(gatt: BluetoothGatt) {
        val characteristic = gatt.getService(AUTH_SERVICE_UUID)?.getCharacteristic(AUTH_CHARACTERISTIC_UUID)
        if (characteristic == null) {
            showToast("Pairing fehlgeschlagen: Auth-Service nicht gefunden")
            return
        }

        // The band answers on the auth characteristic only once its notifications are switched on.
        gatt.setCharacteristicNotification(characteristic, true)
        val descriptor = characteristic.getDescriptor(CCC_DESCRIPTOR_UUID)
        descriptor?.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        gatt.writeDescriptor(descriptor)

        val storedKey = prefs.getString(gatt.device.address, null)
        key = storedKey?.chunked(2)?.map { it.toInt(16).toByte() }?.toByteArray()
            ?: ByteArray(16).also { SecureRandom().nextBytes(it) }

        // The dialog forwards no onDescriptorWrite, so the first command waits for the
        // descriptor write to finish.
        handler.postDelayed({
            if (storedKey == null) {
                write(gatt, characteristic, byteArrayOf(0x01, 0x00) + key)
            } else {
                write(gatt, characteristic, byteArrayOf(0x02, 0x00))
            }
        }, 500)
    }

    @Suppress("DEPRECATION")
    fun handleCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        if (characteristic.uuid != AUTH_CHARACTERISTIC_UUID) return
        val value = characteristic.value ?: return

        val ok = value.size >= 3 && value[0] == 0x10.toByte() && value[2] == 0x01.toByte()
        when {
            ok && value[1] == 0x01.toByte() -> {
                // The wearer accepted the new key.
                prefs.edit().putString(gatt.device.address, key.joinToString("") { "%02x".format(it) }).apply()
                write(gatt, characteristic, byteArrayOf(0x02, 0x00))
            }
            ok && value[1] == 0x02.toByte() && value.size >= 19 -> {
                val cipher = Cipher.getInstance("AES/ECB/NoPadding")
                cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"))
                write(gatt, characteristic, byteArrayOf(0x03, 0x00) + cipher.doFinal(value.copyOfRange(3, 19)))
            }
            ok && value[1] == 0x03.toByte() -> {
                showToast("Band authentifiziert")
                HeartRateMonitor(context).connect(gatt.device)
            }
            else -> showToast("Pairing fehlgeschlagen")
        }
    }

    @Suppress("DEPRECATION")
    private fun write(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, bytes: ByteArray) {
        characteristic.value = bytes
        gatt.writeCharacteristic(characteristic)
    }

    // GATT callbacks arrive off the main thread, so toasts are posted to the main looper.
    private fun showToast(message: String) {
        handler.post { Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }
    }
}
