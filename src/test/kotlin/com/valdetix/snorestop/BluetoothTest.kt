/*
 * Checks the Bluetooth dialog and the Mi Band pairing under Robolectric, with shadowed devices and
 * GATT connections. scan opens the dialog from the menu and broadcasts three finds, the band
 * twice; StandInBand.pair then taps a row, lets the connection discover the auth service, confirms
 * the service list and answers each write of MiBandAuthManager through the GATT callback,
 * collecting the commands it saw. The tests check one row per device, the closing of connections
 * and receivers, the stored key, the heart-rate handoff, the shorter path with a stored key and a
 * refused key.
 */
package com.valdetix.snorestop

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.widget.Button
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

@RunWith(RobolectricTestRunner::class)
class BluetoothTest {

    /**
     * JUnit builds a new test object for every test, so each test gets its own activity and shared
     * preferences state as set up here.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val keys = activity.getSharedPreferences("MiBandKeys", Context.MODE_PRIVATE)
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val band = adapter.getRemoteDevice("C8:0F:10:00:00:01").also { shadowOf(it).setName("Mi Band 3") }
    private val other = adapter.getRemoteDevice("C8:0F:10:00:00:02")

    init {
        // Granted before any test acts, so the dialog's scans and connections are allowed.
        shadowOf(activity.application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    }

    /**
     * Expands a 16-bit short id into a full UUID on the Bluetooth base UUID.
     */
    private fun uuid(short: String) = UUID.fromString("0000$short-0000-1000-8000-00805f9b34fb")

    /**
     * Every characteristic built here can notify and be written, and carries a 2902 descriptor,
     * the one startAutoAuth writes to switch notifications on.
     */
    private fun characteristic(uuid: UUID) =
        BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_WRITE).apply {
            addDescriptor(BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE))
        }

    /**
     * The UUID equals AUTH_CHARACTERISTIC_UUID, so the manager's lookup finds this very object.
     */
    private val authCharacteristic = characteristic(UUID.fromString("00000009-0000-3512-2118-0009af100700"))

    /** Stand-in band: answers each command on its auth characteristic, encrypting with the key it received. */
    private inner class StandInBand(var key: ByteArray?, val accepts: Boolean = true) {
        // A fixed challenge, so the answer to command 3 can be checked by encrypting it again with
        // the received key.
        private val random = ByteArray(16) { (it * 7).toByte() }

        // Answers by the command byte. 1 keeps bytes 2 to 17 as the key and replies status 1, or 4
        // when refusing; 2 replies the challenge after three header bytes, 19 bytes in all, the
        // least the manager accepts; anything else is checked against the encrypted challenge.
        // Status 4 fails the manager's check of the third byte and ends in "Pairing
        // fehlgeschlagen".
        private fun answer(written: ByteArray): ByteArray = when (written[0].toInt()) {
            1 -> if (accepts) { key = written.copyOfRange(2, 18); byteArrayOf(0x10, 1, 1) } else byteArrayOf(0x10, 1, 4)
            2 -> byteArrayOf(0x10, 2, 1) + random
            else -> {
                val cipher = Cipher.getInstance("AES/ECB/NoPadding").apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES")) }
                val ok = cipher.doFinal(random).contentEquals(written.copyOfRange(2, 18))
                byteArrayOf(0x10, 3, if (ok) 1 else 4)
            }
        }

        /** Connects through the scan dialog's row, confirms the service list and answers until the manager stops writing. */
        fun pair(row: Int): List<ByteArray> {
            val list = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view.findViewById<ListView>(R.id.deviceListView)
            shadowOf(list).performItemClick(row)
            // single fails unless the band has exactly one connection, which is why the refusal
            // test clears the list first.
            val gatt = shadowOf(band).bluetoothGatts.single()
            // Discovery after the connection finds the auth service holding the shared
            // characteristic.
            shadowOf(gatt).addDiscoverableService(BluetoothGattService(uuid("fee1"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
                .apply { addCharacteristic(authCharacteristic) })
            shadowOf(gatt).notifyConnection(band.address)
            ShadowLooper.idleMainLooper()
            // Confirming the service list starts the authentication; the 500 ms idle then runs the
            // manager's delayed first write.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)

            val commands = mutableListOf<ByteArray>()
            // Ends after three commands or as soon as the newest written bytes equal the last
            // command, meaning the manager wrote nothing after the last answer. With a refused
            // key, command 1 is answered with status 4, no new write follows, and the second pass
            // stops with one command.
            while (commands.size < 3) {
                val written = shadowOf(gatt).latestWrittenBytes
                if (commands.isNotEmpty() && written.contentEquals(commands.last())) break
                // A copy keeps each command as it was when read.
                commands.add(written.copyOf())
                authCharacteristic.value = answer(written)
                // Called directly as the band's notification; idling then runs the toasts the
                // manager posts to the main looper.
                shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, authCharacteristic)
                ShadowLooper.idleMainLooper()
            }
            return commands
        }
    }

    private fun scan(): ListView {
        shadowOf(activity).clickMenuItem(R.id.bluetooth)
        // The band is found twice to check that it still gets one row only.
        for (device in listOf(band, other, band)) {
            activity.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_RSSI, (-60).toShort()))
        }
        ShadowLooper.idleMainLooper()
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view.findViewById(R.id.deviceListView)
    }

    @Test
    fun scanListsEachDeviceOnceWithItsIcon() {
        // With a key stored for the band, its row gets a different prefix from that of the unknown
        // device.
        keys.edit().putString(band.address, "00".repeat(16)).apply()
        val rows = scan().adapter
        // Three finds, two rows: the second find of the band adds none.
        assertEquals(2, rows.count)
        // The row holds a prefix, the name, a line break, the address and the signal strength in
        // dBm.
        assertEquals("\uD83D\uDD11 Mi Band 3\n${band.address}  RSSI: -60 dBm", rows.getItem(0))
        assertTrue((rows.getItem(1) as String).startsWith("\u2795 "))

        // A second tap closes the first connection, and closing the dialog closes the second.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val list = shadowOf(dialog).view.findViewById<ListView>(R.id.deviceListView)
        // Two taps on the same row open two connections to the band.
        repeat(2) { shadowOf(list).performItemClick(0) }
        val (first, second) = shadowOf(band).bluetoothGatts
        assertTrue(shadowOf(first).isClosed)
        // Rescanning empties the list.
        dialog.findViewById<Button>(R.id.btnRescan).performClick()
        assertEquals(0, rows.count)
        dialog.dismiss()
        // Idling lets the dismissal's work run before the second connection, the toast and the
        // receivers are checked.
        ShadowLooper.idleMainLooper()
        assertTrue(shadowOf(second).isClosed)
        assertEquals("Scan gestoppt", ShadowToast.getTextOfLatestToast())
        // startsWith also covers receivers declared inside BluetoothDeviceDialog, whose class
        // names begin with its name.
        assertTrue(shadowOf(activity.application).registeredReceivers.none { it.broadcastReceiver.javaClass.name.startsWith(BluetoothDeviceDialog::class.java.name) })
    }

    @Test
    fun newBandIsPairedAndItsHeartRateStored() {
        scan()
        val standIn = StandInBand(key = null)
        // A band without a key: pair sees the commands 1, 2 and 3 in that order.
        val commands = standIn.pair(0)
        assertEquals(listOf(1, 2, 3), commands.map { it[0].toInt() })
        // The stored hex text must equal the key the band received with command 1.
        assertEquals(standIn.key!!.joinToString("") { "%02x".format(it) }, keys.getString(band.address, null))
        assertEquals("Band authentifiziert", ShadowToast.getTextOfLatestToast())

        // The authenticated band is handed on to HeartRateMonitor on a connection of its own.
        val heartGatt = shadowOf(band).bluetoothGatts[1]
        val measurement = characteristic(uuid("2a37"))
        shadowOf(heartGatt).addDiscoverableService(BluetoothGattService(uuid("180d"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
            .apply { addCharacteristic(measurement) })
        shadowOf(heartGatt).notifyConnection(band.address)
        // Each reading replaces the dialog of the one before.
        measurement.value = byteArrayOf(0, 70)
        shadowOf(heartGatt).gattCallback.onCharacteristicChanged(heartGatt, measurement)
        ShadowLooper.idleMainLooper()
        val firstReading = ShadowAlertDialog.getLatestAlertDialog()
        measurement.value = byteArrayOf(0, 72)
        shadowOf(heartGatt).gattCallback.onCharacteristicChanged(heartGatt, measurement)
        ShadowLooper.idleMainLooper()
        // Only the later reading counts as the latest.
        assertEquals(72, HeartRateMonitor(activity).readLatestHeartRate(activity)!!.bpm)
        assertTrue(!firstReading.isShowing && ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }

    @Test
    fun storedKeySkipsKeyStepAndRefusalStoresNothing() {
        // Key bytes 0 to 15, stored as hex before the scan.
        val key = ByteArray(16) { it.toByte() }
        keys.edit().putString(band.address, key.joinToString("") { "%02x".format(it) }).apply()
        scan()
        // With a stored key the manager skips command 1.
        assertEquals(listOf(2, 3), StandInBand(key).pair(0).map { it[0].toInt() })
        assertEquals("Band authentifiziert", ShadowToast.getTextOfLatestToast())

        // Clearing the keys makes the band new again for the second run.
        keys.edit().clear().apply()
        scan()
        // Emptied so that pair's single finds only the new connection.
        shadowOf(band).bluetoothGatts.clear()
        // Refused at command 1, so only one command is written.
        assertEquals(1, StandInBand(key = null, accepts = false).pair(0).size)
        assertEquals("Pairing fehlgeschlagen", ShadowToast.getTextOfLatestToast())
        // A refusal stores no key.
        assertNull(keys.getString(band.address, null))
    }
}
