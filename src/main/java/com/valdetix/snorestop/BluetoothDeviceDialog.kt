/*
 * Lists nearby classic Bluetooth devices from a timed discovery scan in a dialog and, on a tap,
 * opens a GATT connection to the chosen device. A broadcast receiver fills two parallel lists, the
 * device objects and their display strings, so a tapped row's position indexes the matching
 * device. Once connected, services are discovered and their tree is shown in a second dialog;
 * confirming it hands the connection to MiBandAuthManager, which also receives each characteristic
 * change. Dismissing the dialog closes the connection and stops the scan. The list adapter is
 * created in show, so the receiver and the rescan button can only work after show has run.
 */
package com.valdetix.snorestop

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

class BluetoothDeviceDialog(private val context: Context) {

    /**
     * Null when the device has no Bluetooth adapter; every use goes through a safe call, so the
     * discovery calls are then skipped.
     */
    private val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
    /**
     * Kept in the same order as the adapter's rows: the receiver appends to both in one step, and
     * a rescan clears both together.
     */
    private val devices = mutableListOf<BluetoothDevice>()
    private lateinit var adapter: ArrayAdapter<String>
    private var progressBar: ProgressBar? = null
    private var btnRescan: Button? = null
    /**
     * The one open connection, kept so that a new tap or the dialog's dismissal can close it.
     */
    private var deviceGatt: BluetoothGatt? = null
    /**
     * Main-thread handler that holds only the scan timeout, so removing all of its callbacks
     * cancels just that timer.
     */
    private val handler = Handler(Looper.getMainLooper())

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (BluetoothDevice.ACTION_FOUND == intent?.action) {
                val device: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                // Short.MIN_VALUE is the fallback when no strength is given, so such a row shows
                // -32768 dBm.
                val rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE)
                device?.let {
                    // Discovery can report the same device more than once; BluetoothDevice
                    // equality compares addresses, so each address gets one row.
                    if (!devices.contains(device)) {
                        devices.add(device)

                        val isPaired = device.bondState == BluetoothDevice.BOND_BONDED
                        val keyExists = context?.getSharedPreferences("MiBandKeys", Context.MODE_PRIVATE)
                            ?.getString(device.address, null) != null
                        // A stored key outranks pairing: a device with a saved key under its
                        // address in MiBandKeys shows the key icon, a bonded one without a key
                        // shows the check, and any other device shows the plus.
                        val icon = when {
                            keyExists -> "🔑"
                            isPaired -> "✅"
                            else -> "➕"
                        }
                        // Example: a bonded device named Band at -60 shows the check icon and
                        // Band, then its address and RSSI: -60 dBm on the next line.
                        adapter.add("$icon ${device.name ?: "Unbekannt"}\n${device.address}  RSSI: $rssi dBm")
                        adapter.notifyDataSetChanged()
                    }
                }
            }
        }
    }

    fun show() {
        val inflater = LayoutInflater.from(context)
        val dialogView = inflater.inflate(R.layout.dialog_bluetooth_devices, null)
        val listView = dialogView.findViewById<ListView>(R.id.deviceListView)
        progressBar = dialogView.findViewById(R.id.progressBarScan)
        btnRescan = dialogView.findViewById(R.id.btnRescan)

        adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, mutableListOf<String>())
        listView.adapter = adapter

        val dialog = AlertDialog.Builder(context)
            .setTitle("Bluetooth-Geräte")
            .setView(dialogView)
            .setPositiveButton("Schließen", null)
            .create()

        // The position indexes devices directly, which only holds because devices and the adapter
        // rows share the same order.
        listView.setOnItemClickListener { _, _, position, _ ->
            val selectedDevice = devices[position]
            Toast.makeText(context, "Verbinde mit ${selectedDevice.name ?: "Unbekannt"}", Toast.LENGTH_SHORT).show()

            val miBandAuthManager = MiBandAuthManager(context)

            // Only one connection at a time: the previous one is closed before the next opens.
            deviceGatt?.close()
            // autoConnect false asks for a direct connection attempt; the callbacks arrive off the
            // main thread, so the toast and the dialog are posted to the main looper.
            deviceGatt = selectedDevice.connectGatt(context, false, object : BluetoothGattCallback() {
                override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        Log.d("MiBandAuth", "Verbunden mit ${gatt.device.address}")

                        Handler(Looper.getMainLooper()).post {
                            Toast.makeText(context, "Verbunden – Services werden gesucht...", Toast.LENGTH_SHORT).show()
                        }

                        // Discovery is requested only once the link is up; its result arrives in
                        // onServicesDiscovered.
                        gatt.discoverServices()
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // Closes the client whenever the link drops, whatever the status value.
                        gatt.close()
                    }
                }

                // Builds a text tree of services, characteristics and descriptors and logs each
                // entry; status is not read here, so an empty result just yields an empty listing.
                override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                    val serviceList = StringBuilder()
                    for (service in gatt.services) {
                        Log.d("MiBandDebug", "Service gefunden: ${service.uuid}")
                        serviceList.append("Service: ${service.uuid}\n")
                        for (characteristic in service.characteristics) {
                            val props = characteristic.properties
                            // Each flag is a bit test on the property mask; for example, a mask
                            // with READ and NOTIFY set gives R=true W=false N=true I=false.
                            val r = (props and BluetoothGattCharacteristic.PROPERTY_READ) != 0
                            val w = (props and BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
                            val n = (props and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                            val i = (props and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0

                            Log.d("MiBandDebug", "  ↳ Char: ${characteristic.uuid} (R=$r W=$w N=$n I=$i)")
                            serviceList.append("  ↳ Char: ${characteristic.uuid}\n")
                            serviceList.append("     Props: R=$r W=$w N=$n I=$i\n")

                            for (descriptor in characteristic.descriptors) {
                                Log.d("MiBandDebug", "     ↳ Descriptor: ${descriptor.uuid}")
                                serviceList.append("     ↳ Desc: ${descriptor.uuid}\n")
                            }
                        }
                    }

                    // Authentication starts only when the user confirms this listing with OK;
                    // closing it any other way leaves the connection open with no auth started.
                    Handler(Looper.getMainLooper()).post {
                        AlertDialog.Builder(context)
                            .setTitle("Gefundene GATT-Services")
                            .setMessage(serviceList.toString())
                            .setPositiveButton("OK") { _, _ ->
                                miBandAuthManager.startAutoAuth(gatt)
                            }
                            .show()
                    }
                }

                // Forwards each notification or indication to the auth manager created for this
                // tap.
                override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
                    miBandAuthManager.handleCharacteristicChanged(gatt, characteristic)
                }
            })
        }

        // Teardown closes the connection first, then the receiver and discovery; the catch keeps
        // an unregister failure from escaping the dismiss listener.
        dialog.setOnDismissListener {
            deviceGatt?.close()
            try {
                context.unregisterReceiver(receiver)
                bluetoothAdapter?.cancelDiscovery()
                progressBar?.visibility = View.GONE
                Toast.makeText(context, "Scan gestoppt", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Both lists are emptied together so that row positions keep matching device indices.
        btnRescan?.setOnClickListener {
            devices.clear()
            adapter.clear()
            startScan()
        }

        dialog.show()
        startScan()
    }

    private fun startScan() {
        Toast.makeText(context, "Scan gestartet…", Toast.LENGTH_SHORT).show()
        progressBar?.visibility = View.VISIBLE
        val filter = IntentFilter(BluetoothDevice.ACTION_FOUND)
        // Unregistering first means a rescan never leaves two registrations; the exception thrown
        // on the first scan, when nothing is registered yet, is swallowed.
        try {
            context.unregisterReceiver(receiver)
        } catch (e: Exception) {
            // ignore
        }
        context.registerReceiver(receiver, filter)
        // Cancelling before starting restarts discovery instead of leaving an older run going.
        bluetoothAdapter?.cancelDiscovery()
        bluetoothAdapter?.startDiscovery()
        // Discovery is stopped after 12000 ms, i.e. 12 s, whether or not devices were found. A
        // rescan drops the earlier scan's timer, so the new scan gets its full 12 s.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({
            bluetoothAdapter?.cancelDiscovery()
            progressBar?.visibility = View.GONE
            Toast.makeText(context, "Scan abgeschlossen", Toast.LENGTH_SHORT).show()
        }, 12000)
    }
}
