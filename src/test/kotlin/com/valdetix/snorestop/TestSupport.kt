package com.valdetix.snorestop

import android.content.Context
import android.media.MediaRecorder
import android.widget.Button
import com.google.gson.Gson
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaRecorder
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Stand-in microphone: every sample has the amplitude the test sets. As a real recorder, it creates
 * its output file on start.
 */
@Implements(MediaRecorder::class)
class StandInMicrophone : ShadowMediaRecorder() {
    @Implementation
    protected fun getMaxAmplitude(): Int = amplitude

    @Implementation
    override fun start() {
        super.start()
        File(outputPath).writeText("clip")
    }

    companion object {
        var amplitude = 0
    }
}

/** Lets the main looper run for the given seconds, one service tick each. */
fun tick(seconds: Int = 1) = repeat(seconds) { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS) }

/** Presses the main button and runs the service it starts, as Android would. */
fun pressStart(activity: MainActivity): ServiceController<AudioMonitorService> {
    activity.findViewById<Button>(R.id.mainButton).performClick()
    val intent = shadowOf(activity.application).nextStartedService
    val controller = Robolectric.buildService(AudioMonitorService::class.java, intent).create().startCommand(0, 1)
    ShadowLooper.idleMainLooper(120, TimeUnit.MILLISECONDS)
    return controller
}

fun readRecords(context: Context): Array<AudioRecord> =
    Gson().fromJson(File(context.filesDir, "record_stats.json").readText(), Array<AudioRecord>::class.java)
