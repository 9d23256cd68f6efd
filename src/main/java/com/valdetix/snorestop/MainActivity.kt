/*
 * Runs the main screen: one button starts and stops AudioMonitorService, and while the service
 * runs, updateRunnable copies the figures it puts into post onto MainView_Stats_Anim and the
 * heart-rate line once a second. The menu opens the statistics, the records list, the settings and
 * the Bluetooth dialog. The settings dialog reads its values from post, or from InputData defaults
 * when nothing was put yet, and puts a whole new InputData back on confirm. The ringtone picker
 * answers through onActivityResult, which reaches the open dialog through settingsView and
 * ringtoneUri.
 */
package com.valdetix.snorestop

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

class MainActivity : Activity() {

    /**
     * Bound to the main looper, so the runnable's view updates and the delayed statistics call run
     * on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var statsView: MainView_Stats_Anim
    /**
     * Follows only this activity's own button presses and is never read back from the service, so
     * every new instance of the activity starts with false.
     */
    private var isMonitoring = false
    /**
     * Kept so onActivityResult can reach the ringtone label of the settings dialog; while it is
     * null, showRingtoneName changes nothing.
     */
    private var settingsView: View? = null
    /**
     * Working copy of the ringtone choice: loaded when the settings open, replaced by a picker
     * result, and put into post only when the settings are confirmed.
     */
    private var ringtoneUri = ""
    private val REQUEST_RINGTONE = 1

    // Once a second while monitoring runs, the newest figures of the service reach the screen.
    private val updateRunnable = object : Runnable {
        override fun run() {
            post.get_it()?.let {
                // Reads the threshold in force on each run, so a changed setting shows in the bars
                // within a second; before any settings are put it is the default 600.
                val threshold = (post.get_input() ?: InputData()).threshold
                statsView.setData(
                    it.amplitude.toFloat(),
                    it.averageAmplitude.toFloat(),
                    it.average_total.toFloat(),
                    threshold.toFloat(),
                    it.info_text
                )
                findViewById<TextView>(R.id.text_main).text = it.heart_rate_return
            }
            // Rescheduled on every run, even when nothing was posted yet, so the loop keeps going
            // until the stop branch removes it.
            handler.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Requested together on each creation with request code 0; the screen is built without
        // waiting for the answer.
        requestPermissions(
            arrayOf(
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT
            ), 0
        )

        statsView = MainView_Stats_Anim(this)
        findViewById<LinearLayout>(R.id.statsCanvasLayout).addView(
            statsView,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        )

        val mainButton = findViewById<Button>(R.id.mainButton)
        mainButton.setOnClickListener {
            val serviceIntent = Intent(this, AudioMonitorService::class.java)
            if (!isMonitoring) {
                startForegroundService(serviceIntent)
                // post runs the first update at once instead of a second later.
                handler.post(updateRunnable)
                mainButton.text = "Überwachung stoppen"
            } else {
                stopService(serviceIntent)
                handler.removeCallbacks(updateRunnable)
                mainButton.text = "Überwachung starten"
                // The service stores the length in onDestroy, which runs after stopService returns.
                handler.postDelayed({ Statistics(this).action_show_stats(1) }, 500)
            }
            // Flipped after either branch, so the next press takes the other one.
            isMonitoring = !isMonitoring
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The menu asks for the statistics with 0, while the stop branch of the main button
            // asks with 1.
            R.id.stats -> Statistics(this).action_show_stats(0)
            R.id.records -> dialogs(this).records_Dialog()
            R.id.action_settings -> settings_Dialog()
            R.id.bluetooth -> BluetoothDeviceDialog(this).show()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Opens the settings filled with the values in force; confirming puts them into post, where
     * the service reads them once a second. A field without a whole number is refused.
     */
    private fun settings_Dialog() {
        val input = post.get_input() ?: InputData()
        val dialogView = layoutInflater.inflate(R.layout.dialog_settings, null)
        // The order of these six fields must match values here and the indices 0 to 5 read back in
        // the confirm handler.
        val numberFields = listOf(
            R.id.thresholdInput, R.id.Thres_Peak, R.id.durationAudio,
            R.id.durationTres, R.id.ringtoneLengthInput, R.id.cooldownInput
        ).map { dialogView.findViewById<EditText>(it) }
        val values = listOf(
            input.threshold, input.thres_peak, input.durationAudio,
            input.durationTres, input.ringtone_length, input.cooldown
        )
        numberFields.zip(values).forEach { (field, value) -> field.setText(value.toString()) }
        val monitoringPause = dialogView.findViewById<Switch>(R.id.monitoring_isPause)
        val alarmPause = dialogView.findViewById<Switch>(R.id.alarm_isPause)
        monitoringPause.isChecked = input.pause_recording
        alarmPause.isChecked = input.pause_alarm

        settingsView = dialogView
        ringtoneUri = input.ringtone_uri
        showRingtoneName()
        dialogView.findViewById<Button>(R.id.selectRingtoneButton).setOnClickListener {
            val picker = Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(ringtoneUri))
            startActivityForResult(picker, REQUEST_RINGTONE)
        }

        val dialog = AlertDialog.Builder(this)
            .setTitle("Einstellungen")
            .setView(dialogView)
            .create()

        // A button from the layout instead of a dialog button, so returning early on bad input
        // leaves the dialog open; it closes only through the dismiss below.
        dialogView.findViewById<Button>(R.id.buttonBestaetigen).setOnClickListener {
            // toIntOrNull yields null for an empty field or text such as "12a"; "-5" passes as -5.
            val numbers = numberFields.map { it.text.toString().toIntOrNull() }
            // One unparsable field refuses the whole input, and nothing is put into post.
            if (numbers.contains(null)) {
                Toast.makeText(this, "Bitte in jedes Feld eine ganze Zahl eingeben.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The whole object is replaced at once, so the service never sees a mix of old and new
            // fields.
            post.put_input(
                InputData(
                    threshold = numbers[0]!!,
                    thres_peak = numbers[1]!!,
                    durationAudio = numbers[2]!!,
                    durationTres = numbers[3]!!,
                    ringtone_length = numbers[4]!!,
                    cooldown = numbers[5]!!,
                    ringtone_uri = ringtoneUri,
                    pause_recording = monitoringPause.isChecked,
                    pause_alarm = alarmPause.isChecked
                )
            )
            dialog.dismiss()
        }
        dialog.show()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // data can be null, for example when the picker is cancelled; the safe call then leaves
        // picked null.
        @Suppress("DEPRECATION")
        val picked = data?.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
        // Any other request, a cancel or a null pick keeps the previous ringtone.
        if (requestCode == REQUEST_RINGTONE && resultCode == RESULT_OK && picked != null) {
            ringtoneUri = picked.toString()
            showRingtoneName()
        }
    }

    private fun showRingtoneName() {
        // getRingtone can return null, in which case the label is set to null and shows no text.
        settingsView?.findViewById<TextView>(R.id.ringtoneNameText)?.text =
            RingtoneManager.getRingtone(this, Uri.parse(ringtoneUri))?.getTitle(this)
    }
}
