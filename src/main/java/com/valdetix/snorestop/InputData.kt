package com.valdetix.snorestop

import android.media.RingtoneManager

/**
 * The settings AudioMonitorService reads through post; the defaults are the service's own.
 */
data class InputData(
    var threshold: Int = 600,
    var thres_peak: Int = 800,
    var durationAudio: Int = 60,
    var durationTres: Int = 5,
    var ringtone_length: Int = 5,
    var cooldown: Int = 60,
    var ringtone_uri: String = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString(),
    var pause_recording: Boolean = false,
    var pause_alarm: Boolean = false
)
