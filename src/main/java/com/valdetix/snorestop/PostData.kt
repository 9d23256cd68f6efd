package com.valdetix.snorestop

/**
 * The figures AudioMonitorService posts once a second for the main screen.
 */
data class PostData(
    var recordingTimeInSeconds: Int,
    var amplitude: Int,
    var averageAmplitude: Int,
    var average_total: Int,
    var average_cooldown: Int,
    var ca_average: Int,
    var ca_average_total: Int,
    var average_event_total: Int,
    var info_text: String,
    var eventCount: Int,
    var Peak5: Int,
    var Peak8: Int,
    var Peak10: Int,
    var heart_rate_return: String
)
