/*
 * Builds record_stats.json with two events, their clips and sample files, opens the records list
 * from the menu and checks the order of the rows, the player dialog of the newest event, and
 * playing, pausing and stopping through its buttons.
 */
package com.valdetix.snorestop

import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RecordingsTest {

    @Test
    fun listsEventsNewestFirstAndPlaysOne() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Each clip gets a 4000 ms length the shadow player can prepare; the sample files hold 2
        // and 3 values, which tells the two loudness views apart.
        val events = listOf(1_000L, 5_000L).mapIndexed { i, timestamp ->
            val clip = File(activity.filesDir, "event_$timestamp.3gp").apply { writeText("clip") }
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.absolutePath), ShadowMediaPlayer.MediaInfo(4000, 0))
            File(activity.filesDir, "samples_$timestamp.json").writeText(Gson().toJson(List(i + 2) { 500 }))
            // The row shows the third value as average and the fifth as seconds, as the assertion
            // on the first row checks.
            Event(i + 1, timestamp, 700, clip.absolutePath, 30)
        }
        File(activity.filesDir, "record_stats.json")
            .writeText(Gson().toJson(listOf(AudioRecord(startTime = 1L, events = events.toMutableList()))))
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }

        shadowOf(activity).clickMenuItem(R.id.records)
        val rows = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view.findViewById<LinearLayout>(R.id.eventListLayout)
        assertEquals(2, rows.childCount)
        assertTrue((rows.getChildAt(0) as TextView).text.contains("Ø 700   30 s"))

        // The first row belongs to timestamp 5000, the newest.
        rows.getChildAt(0).performClick()
        val playerDialog = ShadowAlertDialog.getLatestAlertDialog()
        val view = shadowOf(playerDialog).view
        assertEquals("event_5000.3gp", view.findViewById<TextView>(R.id.audioFileName).text)
        // The loudness view draws the three samples of the newest event's file.
        val ampView = view.findViewById<LinearLayout>(R.id.audio_canvas).getChildAt(0)
        val samples = ampView.javaClass.getDeclaredField("\$ampArray").apply { isAccessible = true }
        // Three samples: the newest event was built with i = 1, so i + 2 values.
        assertEquals(3, (samples.get(ampView) as Array<*>).size)

        // Idling after each click lets the player's state settle before it is checked.
        fun press(id: Int) = view.findViewById<Button>(id).performClick().also { ShadowLooper.idleMainLooper() }
        press(R.id.btnPlay)
        // single: pausing and resuming reuse the one player created by the first play.
        val player = players.single()
        assertEquals(State.STARTED, player.state)
        assertEquals(DataSource.toDataSource(events[1].filePath), player.dataSource)
        press(R.id.btnPause)
        assertEquals(State.PAUSED, player.state)
        press(R.id.btnPlay)
        assertEquals(State.STARTED, player.state)
        press(R.id.btnStop)
        // Stopping leaves the player in END, so it is no longer playing.
        assertEquals(State.END, player.state)
    }
}
