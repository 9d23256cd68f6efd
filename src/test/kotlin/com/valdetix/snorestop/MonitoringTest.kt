/*
 * Runs AudioMonitorService from the main button under Robolectric, with
 * StandInMicrophone.amplitude setting the loudness and tick advancing the service. Each test
 * checks what the service posts, what readRecords finds in record_stats.json, the files of an
 * event and the media players created. Settings go through post, an object that keeps its values
 * across tests, so reset puts the defaults back first.
 */
package com.valdetix.snorestop

import android.media.AudioManager
import android.os.Environment
import android.provider.Settings
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInMicrophone::class])
class MonitoringTest {

    /**
     * Each test object has its own activity, and players collects every media player created
     * during that test.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val players = mutableListOf<ShadowMediaPlayer>()

    @Before
    fun reset() {
        // post keeps its settings across tests in the process, so each test starts from the
        // defaults.
        post.put_input(InputData())
        // 100 stays below the default threshold of 600.
        StandInMicrophone.amplitude = 100
        // The default ringtone is known to the media player and the ring volume is up.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Settings.System.DEFAULT_NOTIFICATION_URI),
            ShadowMediaPlayer.MediaInfo(3000, 0))
        activity.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_RING, 5, 0)
    }

    @Test
    fun startEventAlarmCooldownAndStop() {
        val service = pressStart(activity)

        // The service runs in the foreground under this notification title.
        assertEquals("SnoreStop läuft", shadowOf(service.get()).lastForegroundNotification.extras.getString("android.title"))
        // A record exists from the start, still without events.
        val first = readRecords(activity)
        assertEquals(1, first.size)
        assertTrue(first[0].events.isEmpty())

        // The figures and the newest heart rate reach the live view once a second.
        File(activity.filesDir, "heart_stats.json").writeText("""[{"timestamp":0,"bpm":72}]""")
        tick(3)
        // After three ticks the service counts four seconds.
        assertEquals(4, post.get_it()!!.recordingTimeInSeconds)
        val bars = activity.findViewById<LinearLayout>(R.id.statsCanvasLayout).getChildAt(0)
        // infoText is private, so it is read by reflection.
        val infoText = MainView_Stats_Anim::class.java.getDeclaredField("infoText").apply { isAccessible = true }
        assertTrue((infoText.get(bars) as String).startsWith("Klingelton wird eingestellt in"))
        assertTrue(activity.findViewById<TextView>(R.id.text_main).text.endsWith("→ ❤️ 72 bpm"))

        // 2000 exceeds both default thresholds, 600 and 800.
        StandInMicrophone.amplitude = 2000
        tick(56)
        // 56 loud seconds give no event yet; the 57th below does.
        assertTrue(readRecords(activity)[0].events.isEmpty())
        tick(1)
        // The extra 200 ms let main-looper work queued during that second finish before the file
        // is read.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        val event = readRecords(activity)[0].events.single()
        val music = activity.getExternalFilesDir(Environment.DIRECTORY_MUSIC)
        // The clip lands in the app's external music folder under the event's timestamp, and its
        // samples file in filesDir.
        assertEquals(File(music, "event_${event.timestamp}.3gp").absolutePath, event.filePath)
        assertTrue(File(event.filePath).exists())
        assertTrue(File(activity.filesDir, "samples_${event.timestamp}.json").exists())

        // The ring has begun, with the default length of 5 seconds, and plays on the player
        // created last.
        assertTrue(post.get_it()!!.info_text.startsWith("Es klingelt 4 s"))
        assertEquals(ShadowMediaPlayer.State.STARTED, players.last().state)
        // Six seconds later the ring has ended and no player is still playing.
        tick(6)
        assertTrue(post.get_it()!!.info_text.startsWith("Ringtone ended"))
        assertTrue(players.none { it.state == ShadowMediaPlayer.State.STARTED })
        tick(2)
        // The cooldown follows, counted down from the default 60.
        assertEquals("Cooldown nach Alarm: 59", post.get_it()!!.info_text)
        tick(59)
        assertEquals(1, readRecords(activity)[0].events.size)
        // With the sound still loud, the first second after the cooldown brings the second event.
        tick(1)
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        assertEquals(2, readRecords(activity)[0].events.size)

        activity.findViewById<Button>(R.id.mainButton).performClick()
        // The stop request is only recorded, so it is taken from the queue and the service is
        // destroyed by hand; the 500 ms idle then runs the statistics dialog MainActivity posts
        // after stopping.
        shadowOf(activity.application).nextStoppedService
        service.destroy()
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        val stopped = readRecords(activity)[0]
        // record_Len equals the last posted time, and the settings in force are stored with the
        // record.
        assertEquals(post.get_it()!!.recordingTimeInSeconds, stopped.record_Len)
        assertEquals(600, stopped.setting_Q_Threshold)
        assertEquals(5, stopped.setting_Ring_Len)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun pauseFindsNothingAndResumeRunsOneLoop() {
        pressStart(activity)
        StandInMicrophone.amplitude = 2000
        // While recording is paused, 70 loud seconds find nothing.
        post.put_input(InputData(pause_recording = true))
        tick(70)
        assertTrue(readRecords(activity)[0].events.isEmpty())

        post.put_input(InputData())
        StandInMicrophone.amplitude = 100
        // One quiet second after resuming; from then on each tick adds exactly one second.
        tick(1)
        val resumed = post.get_it()!!.recordingTimeInSeconds
        tick(10)
        assertEquals(resumed + 10, post.get_it()!!.recordingTimeInSeconds)
        assertTrue(readRecords(activity)[0].events.isEmpty())
        StandInMicrophone.amplitude = 2000
        // Ten loud seconds are now enough for one event.
        tick(10)
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        assertEquals(1, readRecords(activity)[0].events.size)
    }

    @Test
    fun pauseAlarmMutesTheRing() {
        // Set before starting, so the service reads it from its first second.
        post.put_input(InputData(pause_alarm = true))
        StandInMicrophone.amplitude = 2000
        pressStart(activity)
        tick(60)
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        assertTrue(post.get_it()!!.info_text.startsWith("Es klingelt 4 s"))
        // The info text still reports the ring, yet no media player is created.
        assertTrue(players.isEmpty())
    }
}
