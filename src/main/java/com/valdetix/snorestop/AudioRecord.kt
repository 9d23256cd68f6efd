package com.valdetix.snorestop

/**
 * One monitoring session in record_stats.json; id is the start in epoch milliseconds. The averages
 * start at 1, as in AudioMonitorService, until the first event writes them.
 */
data class AudioRecord(
    var startTime: Long = 0L,
    var events: MutableList<Event> = mutableListOf(),
    var id: Long = startTime,
    var record_Len: Int = 0,
    var setting_Q_Threshold: Int = 0,
    var setting_Q_Len: Int = 0,
    var setting_Peak_Threshold: Int = 0,
    var setting_Peak_Len: Int = 0,
    var setting_Ring_Len: Int = 0,
    var setting_Cooldown_Len: Int = 0,
    var stats_AV_Total: Int = 1,
    var stats_AV_Event: Int = 1,
    var stats_AV_Cooldown: Int = 1,
    var stats_Events: Int = 0,
    var stats_Eff: Float = 0f,
    var stats_Peak: Int = 0,
    var stats_Peak5: Int = 0,
    var stats_Peak8: Int = 0,
    var stats_Peak10: Int = 0
)
