/*
 * Runs a foreground service that reads the microphone level once per second and rings an alarm
 * when the recent level stays high. onStartCommand loads settings from post.get_input(), puts a
 * new AudioRecord at the front of record_stats.json and starts monitoring. startMonitoring creates
 * a MediaRecorder that writes to a temp file, plus a runnable that ticks on the handler. Each tick
 * rereads the settings, updates a sliding window and counters, steps the status_main state machine
 * and publishes a PostData snapshot through post.put_it. On a trigger the recorder is stopped, its
 * file is copied to an event file, the stats are written into the newest JSON record, and a new
 * recorder and runnable start 200 ms later; every field is shared across these restarts.
 */
package com.valdetix.snorestop

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.media.MediaRecorder
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * All monitoring state lives in fields, so counters, the window and status_main carry over when
 * startMonitoring replaces the recorder and runnable within one service instance.
 */
class AudioMonitorService : Service() {

    /**
     * On every fifth tick the current window average feeds the running mean in average_total, and
     * the raw amplitude goes into amplitudeSamples.
     */
    private val sample_step = 5
    /**
     * Subtracted from the start timestamp of the new AudioRecord; at 0 the record starts at the
     * current time.
     */
    private var dev_delay = 0
    private lateinit var notificationIntent: PendingIntent
    private val CHANNEL_ID = "AudioMonitorChannel"
    private var mediaRecorder: MediaRecorder? = null
    private var amplitudeRunnable: Runnable? = null
    private var ringtonePlayer: Ringtone? = null
    private var ringtoneLength = 5
    /**
     * Seconds left in the current ringing phase; refilled from ringtoneLength at service start and
     * when a ringing phase ends.
     */
    private var ring_run = 5
    private var cooldown = 60
    private var cooldown_run = 0
    private var threshold = 600
    private var Peak5 = 0
    private var Peak8 = 0
    private var Peak10 = 0
    /**
     * Peak threshold: a tick above it counts in ca_average_total, and fractions of it split lower
     * ticks into the Peak10, Peak8 and Peak5 bands.
     */
    private var Thres_Peak = 800
    private var ringtoneUri: Uri? = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
    private val amplitudeValues = mutableListOf<Int>()
    private val amplitudes = mutableListOf<Int>()
    private val amplitudeSamples = mutableListOf<Int>()
    private val handler = Handler()
    /**
     * 0 waits for a trigger, 1 rings, 2 and 3 each last one tick, 4 counts down the cooldown; any
     * other value is reset to 0.
     */
    private var status_main = 0
    private var minutes_count = 0
    private var average_count = 0
    private var ca_average = 0
    private var ca_average_total = 0
    private var cooldown_total = 0
    private var cooldown_count = 0
    /**
     * These running integer means start at 1 and keep that value until their first update; they
     * are written to the JSON record and to PostData.
     */
    private var average_total = 1
    private var average_cooldown = 1
    private var info_text = ""
    private var heart_rate_return = ""
    private var durationTres = 5
    private var durationAudio = 60
    private var isAlarmRunning = false
    private var isMonitoring = 0
    private var pause_recording = false
    private var pause_alarm = false
    private var isPaused = false
    /**
     * Counts ticks over the whole service life and is never reset when the recorder restarts, so
     * ring_start_delay holds off triggers only during the first 60 ticks after start.
     */
    private var recordingTimeInSeconds = 0
    private var Timestamp_Audiorecord = 0L
    private var average_event = 1
    private var average_event_total = 1
    private var eventCount = 0
    private var ringCount = 0
    /**
     * Ticks since the previous event or since the service started; it is stored in each Event and
     * then reset to 0.
     */
    private var Record_Lenght = 0
    private val ring_start_delay = 60

    private val eventList = mutableListOf<Event>()

    override fun onCreate() {
        super.onCreate()
        Log.d("AudioMonitorService", "Service wurde erstellt")
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // notificationIntent is lateinit and is set in onCreate through createNotificationChannel,
        // which runs before any onStartCommand.
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("SnoreStop läuft")
            .setContentText("Audioüberwachung aktiv – tippen, um zur App zurückzukehren.")
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentIntent(notificationIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()

        startForeground(1, notification)

        // This read does not touch isPaused; only the ticks take pause_recording, so the first
        // start always counts as not paused.
        val inputData = post.get_input()

        if (inputData != null) {
            threshold = inputData.threshold
            Thres_Peak = inputData.thres_peak
            ringtoneLength = inputData.ringtone_length
            cooldown = inputData.cooldown
            durationTres = inputData.durationTres
            durationAudio = inputData.durationAudio
            pause_alarm = inputData.pause_alarm

            ringtoneUri = Uri.parse(inputData.ringtone_uri)
            Log.d("CONFIG", "AN SERVICE START!!!: Threshold: $threshold, RingtoneUri: $ringtoneUri")
        }

        ring_run = ringtoneLength
        Timestamp_Audiorecord = System.currentTimeMillis() - dev_delay

        val nextAudioRecord = AudioRecord(
            startTime = Timestamp_Audiorecord,
            events = mutableListOf()
        )

        // Pfad zur JSON-Datei in internem Storage
        val file = File(filesDir, "record_stats.json")

        // Vorhandene Daten laden (falls vorhanden)
        val gson = Gson()
        // An existing file that holds JSON null gives an empty list, so the new record is still
        // saved.
        val existingRecords: MutableList<AudioRecord> = if (file.exists()) {
            val json = file.readText()
            val type = object : TypeToken<MutableList<AudioRecord>>() {}.type
            gson.fromJson(json, type) ?: mutableListOf()
        } else {
            mutableListOf()
        }

        // Neuen Datensatz an den Anfang einfügen
        existingRecords.add(0, nextAudioRecord)

        // Speichern
        val updatedJson = gson.toJson(existingRecords)
        file.writeText(updatedJson)

        // Repeated start commands each add an AudioRecord, but the amplitudeRunnable == null guard
        // keeps them from starting a second recorder.
        Handler(mainLooper).postDelayed({
            if (!isPaused && amplitudeRunnable == null) {
                startMonitoring()
            }
        }, 120)

        // If the system kills the service it may recreate it, and onStartCommand then runs again
        // with a null intent; the intent is not read here.
        return START_STICKY
    }

    private fun createNotificationChannel() {
        val notificationIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }

        // FLAG_IMMUTABLE with FLAG_UPDATE_CURRENT gives one reusable PendingIntent for request
        // code 0; the task flags open MainActivity in a fresh task when the notification is
        // tapped.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            notificationIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val serviceChannel = NotificationChannel(
            CHANNEL_ID,
            "Audio Monitoring",
            NotificationManager.IMPORTANCE_LOW
        )
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(serviceChannel)

        this.notificationIntent = pendingIntent
    }


    override fun onDestroy() {
        super.onDestroy()
        // Aufnahme und Handler sauber beenden
        stopMonitoring()
        // A restart still pending from an event starts no new recorder after this.
        isMonitoring = 0
        Log.d("AudioMonitorService", "Service gestoppt")
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun playRingtone() {
        // Any sound still playing is stopped, and each call then fetches a new Ringtone for the
        // current ringtoneUri, so a URI changed in the settings takes effect on the next ring.
        stopRingtone()
        ringtoneUri?.let {
            ringtonePlayer = RingtoneManager.getRingtone(applicationContext, it)
            ringtonePlayer?.play()
        }
    }

    private fun stopRingtone() {
        // The player stays referenced after stop, so the check for isPlaying in the ringing phase
        // reads false and the next tick plays again.
        ringtonePlayer?.stop()
    }

    private var shouldContinue = true

    private fun startMonitoring() {

        // A new runnable starts with shouldContinue set to true, because an event set it to false
        // before this restart.
        shouldContinue = true

        // Aufnahme erstellen
        val tempFile = File(cacheDir, "temp_recording.3gp")
        // The temp file is deleted first, so each recorder starts a new file and an event copy
        // holds only audio since the last restart.
        tempFile.delete()
        // MediaRecorder needs this order of calls: source, format, encoder, output file, prepare,
        // start. prepare can throw IOException, and this method does not catch it.
        mediaRecorder = MediaRecorder().apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
            setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
            setOutputFile(tempFile.absolutePath)
            Log.d("Filepath", "Name der Datei: ${tempFile.absolutePath}\"")
            prepare()
            start()
        }
        info_text = "Aufnahme läuft mit Auswertung."

        // Amplitude alle Sekunde prüfen
        amplitudeRunnable = object : Runnable {
            override fun run() {
                mediaRecorder?.let {
                    recordingTimeInSeconds += 1
                    Record_Lenght += 1
                    // maxAmplitude returns the peak since the previous call, so each value covers
                    // about one tick; the first call after start returns 0.
                    val amplitude = it.maxAmplitude

                    // The average uses the window before this tick's value is added. An empty
                    // window gives NaN, and NaN.toInt() is 0.
                    val averageAmplitude = amplitudeValues.average().toInt()

                    // A new HeartRateMonitor is built on every tick, and only its latest reading
                    // is formatted for the snapshot.
                    val heartRateMonitor = HeartRateMonitor(this@AudioMonitorService)
                    val latestHeartRate = heartRateMonitor.readLatestHeartRate(this@AudioMonitorService)

                    if (latestHeartRate != null) {
                        val formattedTime = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
                            .format(Date(latestHeartRate.timestamp))
                        heart_rate_return = "$formattedTime → ❤️ ${latestHeartRate.bpm} bpm"
                    } else {
                        heart_rate_return = "Keine Herzfrequenzdaten"
                    }

                    // Settings are reread on every tick, so changes to threshold, cooldown,
                    // ringtone or pause apply within about a second.
                    val data = post.get_input()

                    if (data != null) {
                        threshold = data.threshold
                        Thres_Peak = data.thres_peak
                        ringtoneLength = data.ringtone_length
                        cooldown = data.cooldown
                        isPaused = data.pause_recording
                        durationTres = data.durationTres
                        durationAudio = data.durationAudio
                        pause_alarm = data.pause_alarm

                        ringtoneUri = Uri.parse(data.ringtone_uri)
                        Log.d("CONFIG", "AN SERVICE: Threshold: $threshold, RingtoneUri: $ringtoneUri")
                    }

                    // isMonitoring is 1 while sampling and 2 while paused. Pausing pauses the
                    // recorder, and a paused tick only rereads the settings; resuming from 2
                    // releases this recorder and ends this runnable, and startMonitoring creates a
                    // new recorder and runnable.
                    if (isPaused) {
                        if (isMonitoring == 1) it.pause()
                        isMonitoring = 2 // paused
                        stopRingtone()
                        handler.postDelayed(this, 1000)
                        return
                    } else if (isMonitoring == 2) {
                        it.stop()
                        it.release()
                        mediaRecorder = null
                        startMonitoring() // started
                        return
                    }

                    // Example: window averages of 300 at tick 5 and 500 at tick 10 give
                    // average_count 800 and minutes_count 2, so average_total is 400.
                    if (recordingTimeInSeconds % sample_step == 0) {
                        minutes_count += 1
                        average_count += averageAmplitude
                        average_total = average_count / minutes_count

                        amplitudeSamples.add(amplitude)
                    }

                    // Peaks are counted only while idle or in cooldown. With Thres_Peak 800: 900
                    // counts as ca_average_total, 700 as Peak10 (above 640), 500 as Peak8 (above
                    // 400), 300 as Peak5.
                    if (status_main != 1 && status_main != 2 && status_main != 3) {
                        if(amplitude > Thres_Peak) {
                            ca_average_total += 1
                        }

                        else if(amplitude > (Thres_Peak*0.8).toInt()) {
                            Peak10 += 1
                        }

                        else if(amplitude > (Thres_Peak*0.5).toInt()) {
                            Peak8 += 1
                        }

                        else {
                            Peak5 += 1
                        }
                    }

                    // This local counts window values above Thres_Peak and is compared with
                    // durationTres below.
                    var ca_average = 0

                    for(ii in amplitudeValues.indices) {
                        if(amplitudeValues[ii] > Thres_Peak) {
                            ca_average++
                        }
                    }

                    Log.d("AudioService", "Amplitude: $amplitude")
                    shouldContinue = true
                    val secondsToRingStart = ring_start_delay - recordingTimeInSeconds

                    if (recordingTimeInSeconds < ring_start_delay) {
                        info_text = "Klingelton wird eingestellt in $secondsToRingStart s"
                    } else {
                        info_text = "Aufnahme läuft mit Auswertung."
                    }

                    //Wenn Alarm noch nicht gestartet wurde
                    if (status_main == 0) {
                        // The check uses a strict > on time, so the earliest trigger is tick 61.
                        // Example: threshold 600 and a window average of 650 triggers; so do 6
                        // window values above Thres_Peak with durationTres 5.
                        if (recordingTimeInSeconds > ring_start_delay && (averageAmplitude > threshold || ca_average > durationTres)) {
                            status_main += 1
                            eventCount += 1
                            ca_average = 0
                            // average_event starts at 1, so a first event with a window average of
                            // 700 gives average_event_total (1+700)/1 = 701.
                            average_event += averageAmplitude
                            average_event_total = average_event / eventCount

                            info_text = "Amplitute erreicht Threshold!"

                            val timestamp = System.currentTimeMillis()
                            val fileName = "event_$timestamp.3gp"
                            val musicDir = getExternalFilesDir(Environment.DIRECTORY_MUSIC)
                            val newFile = File(musicDir, fileName)

                            // Aufnahme beenden und Datei verzögert kopieren

                            try {
                                // If stop throws, the rest of the try is skipped: the recorder
                                // stays assigned, no delayed blocks are posted and shouldContinue
                                // stays true, so this runnable keeps ticking with the same
                                // recorder.
                                mediaRecorder?.stop()
                                // The stopped recorder is dropped at once, so no stopMonitoring,
                                // here or from onDestroy, calls stop a second time on it.
                                mediaRecorder = null

                                // Both delayed blocks share the same 200 ms delay and run in
                                // posting order, so the old recorder is released and its file
                                // copied before startMonitoring creates a new one.
                                handler.postDelayed({
                                    it.release()
                                    // stopMonitoring here saves the settings into the newest
                                    // record and removes this runnable's pending callbacks;
                                    // mediaRecorder is already null, so it stops no recorder.
                                    stopMonitoring()

                                    if (tempFile.exists()) {
                                        tempFile.copyTo(newFile, overwrite = true)
                                        Log.d("Filepath", "Kopiere von: ${tempFile.absolutePath} nach ${newFile.absolutePath}")
                                    } else {
                                        Log.e("Filepath", "Konnte Datei nicht kopieren $tempFile – existiert nicht.")
                                    }
                                }, 200)

                                // Neue Aufnahme starten
                                handler.postDelayed({
                                    // The new runnable starts with status_main still at 1, so the
                                    // ringing phase runs on the new recorder. A pause or onDestroy
                                    // during the 200 ms skips the restart.
                                    if (isMonitoring == 1) startMonitoring()
                                }, 200)

                                // This runnable does not post itself again; the ticks go on in the
                                // runnable that startMonitoring creates.
                                shouldContinue = false
                                info_text = "Amplitude erreicht Threshold! Datei gespeichert."
                            } catch (e: Exception) {
                                Log.e("Filepath", "Fehler beim Kopieren der Datei: ${e.message}")
                                info_text = "Fehler beim Speichern!"
                            }

                            // The event stores the event file path right away, although the copy
                            // into that file only happens 200 ms later.
                            val event = Event(
                                eventCount,
                                timestamp,
                                averageAmplitude,
                                newFile.absolutePath,
                                Record_Lenght
                            )

                            eventList.add(event)
                            Record_Lenght = 0

                            // Pfad zur JSON-Datei in internem Storage
                            val file = File(filesDir, "record_stats.json")

                            // Vorhandene Daten laden (falls vorhanden)
                            val gson = Gson()

                            // readText assumes record_stats.json exists; onStartCommand creates it
                            // before any tick.
                            val json = file.readText()
                            val type = object : TypeToken<MutableList<AudioRecord>>() {}.type
                            val existingRecords: MutableList<AudioRecord> = gson.fromJson(json, type) ?: mutableListOf()

                            // Update the newest record (first in the list)
                            if (existingRecords.isNotEmpty()) {
                                // Index 0 is the record that onStartCommand inserted for this
                                // service run. Its statistics are overwritten with the latest
                                // totals on each event.
                                val recordToUpdate = existingRecords[0]

                                // Add the event and the current statistics to the record
                                recordToUpdate.events.add(event)
                                recordToUpdate.stats_AV_Total = average_total
                                recordToUpdate.stats_AV_Event = average_event_total
                                recordToUpdate.stats_AV_Cooldown = average_cooldown
                                recordToUpdate.stats_Events = eventCount
                                recordToUpdate.stats_Eff = 0f
                                recordToUpdate.stats_Peak = ca_average_total
                                recordToUpdate.stats_Peak5 = Peak5
                                recordToUpdate.stats_Peak8 = Peak8
                                recordToUpdate.stats_Peak10 = Peak10
                            }

                            // Save the updated list
                            val updatedJson = gson.toJson(existingRecords)
                            file.writeText(updatedJson)

                            // Speichern
                            val fileName_samples = "samples_$timestamp.json"
                            val file_samples = File(filesDir, fileName_samples)
                            val json_samples = Gson().toJson(amplitudeSamples)
                            file_samples.writeText(json_samples)
                            amplitudeSamples.clear()

                        }
                    }

                    else if (status_main == 1) { //Alamodus akkiv
                        // Example with ringtoneLength 5: five ticks take ring_run from 5 down to 0
                        // and add 5 to ringCount, and the sixth tick stops the sound and moves on
                        // to status 2. With pause_alarm set, the seconds still count but nothing
                        // plays.
                        if(ring_run > 0 && isMonitoring == 1) {
                            ring_run -= 1
                            info_text = "Es klingelt $ring_run s Total: ${ringCount} s"
                            if(ringtonePlayer?.isPlaying != true && !pause_alarm) {
                                playRingtone()
                                isAlarmRunning = true
                            }
                            ringCount += 1
                        }
                        else {
                            stopRingtone()
                            ring_run = ringtoneLength
                            isAlarmRunning = false
                            status_main += 1
                        }
                    }

                    else if (status_main == 2) {
                        status_main += 1
                        isAlarmRunning = false
                        info_text = "Ringtone ended... Status: $status_main "
                        // Cooldown is armed here, one tick after ringing ends.
                        cooldown_run = cooldown
                    }

                    else if (status_main == 3) {
                        status_main += 1
                        info_text = "Going into Cooldown... Status: $status_main "

                    }

                    else if (status_main == 4) {
                        // Example with cooldown 60: the first 59 cooldown ticks add to the
                        // cooldown average, and the 60th returns to idle. A cooldown of 0 or less
                        // returns on the first tick.
                        cooldown_run -= 1
                        info_text = "Cooldown nach Alarm: $cooldown_run"
                        if(cooldown_run > 0) {
                            cooldown_total += amplitude
                            cooldown_count += 1
                            average_cooldown = cooldown_total / cooldown_count
                        } else {
                            status_main = 0
                        }
                    }

                    else {
                        // Any unexpected status returns to idle instead of stalling the state
                        // machine.
                        status_main = 0
                    }

                    // AKTUALISIERUNG DER DATEN FÜR DEN POST
                    val postData = PostData(
                        recordingTimeInSeconds,
                        amplitude,
                        averageAmplitude,
                        average_total,
                        average_cooldown,
                        ca_average,
                        ca_average_total,
                        average_event_total,
                        info_text,
                        eventCount,
                        Peak5,
                        Peak8,
                        Peak10,
                        heart_rate_return
                    )

                    // The snapshot is published on every unpaused tick, including the tick that
                    // triggers an event.
                    post.put_it(postData)

                    // Durschnitt aller amplitude values aufnehmen

                    if (amplitudeValues.size >= durationAudio) {
                        amplitudeValues.removeAt(0) // Entfernt das älteste Element, wenn die Länge durationAudio erreicht
                    }

                    // While the ringtone plays, 1 is added to the window instead of the microphone
                    // level, so the ringing seconds do not raise the window average.
                    if (isAlarmRunning) {
                        amplitudeValues.add(1)
                    } else {
                        amplitudeValues.add(amplitude)
                    }

                }

                // The pause branch and the resume branch return before this point and handle
                // rescheduling themselves.
                if (shouldContinue) {
                    handler.postDelayed(this, 1000)
                }

            }
        }

        // The first tick runs on the next handler turn, so isMonitoring is already 1 when that
        // tick checks it.
        handler.post(amplitudeRunnable!!)
        isMonitoring = 1

    }

    /**
     * The newest record is updated before the recorder is stopped, so the settings and recording
     * length are saved even if stop throws.
     */
    private fun stopMonitoring() {
        // Pfad zur JSON-Datei in internem Storage
        val file = File(filesDir, "record_stats.json")

        // Vorhandene Daten laden (falls vorhanden)
        val gson = Gson()

        val json = file.readText()
        val type = object : TypeToken<MutableList<AudioRecord>>() {}.type

        // Unparsable JSON gives an empty list, and in that case no record is updated.
        val existingRecords: MutableList<AudioRecord> = try {
            gson.fromJson(json, type) ?: mutableListOf()
        } catch (e: Exception) {
            mutableListOf()
        }

        // Update the newest record (first in the list)
        if (existingRecords.isNotEmpty()) {
            val recordToUpdate = existingRecords[0]

            // Store the recording length and the settings used
            recordToUpdate.record_Len = recordingTimeInSeconds
            recordToUpdate.setting_Q_Threshold = threshold
            recordToUpdate.setting_Q_Len = durationAudio
            recordToUpdate.setting_Peak_Threshold = Thres_Peak
            recordToUpdate.setting_Peak_Len = durationTres
            recordToUpdate.setting_Ring_Len = ringtoneLength
            recordToUpdate.setting_Cooldown_Len = cooldown
        }

        // Save the updated list
        val updatedJson = gson.toJson(existingRecords)
        file.writeText(updatedJson)
        
        // Schließe Aufnahme und stoppe Handler
        amplitudeRunnable?.let { handler.removeCallbacks(it) }
        // A paused recorder (isMonitoring 2) can also be stopped here; mediaRecorder is set to
        // null afterwards, so a second call does nothing to the recorder.
        mediaRecorder?.stop()
        mediaRecorder?.release()
        mediaRecorder = null
    }

    /**
     * Builds a recorder in the same way as startMonitoring, but it does not delete the temp file
     * first and does not start the tick runnable.
     */
    @Throws(IOException::class)
    fun startRecorder() {
        val tempFile = File(cacheDir, "temp_recording.3gp")

        mediaRecorder = MediaRecorder().apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
            setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
            setOutputFile(tempFile.absolutePath)
            prepare()
            start()
        }
    }
}
