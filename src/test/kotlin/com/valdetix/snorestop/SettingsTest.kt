package com.valdetix.snorestop

import android.app.Activity
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInMicrophone::class])
class SettingsTest {

    /**
     * JUnit makes a new instance per test, so each test gets its own activity, already created,
     * started and resumed.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Before
    fun reset() {
        post.put_input(InputData())
        // An amplitude of 100 stays below both the default threshold of 600 and the 300 set later.
        StandInMicrophone.amplitude = 100
    }

    private fun openSettings(): View {
        shadowOf(activity).clickMenuItem(R.id.action_settings)
        // The menu action shows an AlertDialog; its content view holds the input fields and
        // buttons.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view
    }

    @Test
    fun confirmedSettingsAreWhatTheServiceUses() {
        val settings = openSettings()
        assertEquals("600", settings.findViewById<EditText>(R.id.thresholdInput).text.toString())
        settings.findViewById<EditText>(R.id.thresholdInput).setText("300")
        settings.findViewById<EditText>(R.id.ringtoneLengthInput).setText("2")

        settings.findViewById<Button>(R.id.selectRingtoneButton).performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.action)
        val picked = Uri.parse("content://media/internal/audio/media/7")
        // This gives the picked URI a 3000 ms duration, so playback of it can end within the three
        // ticks further down.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, picked), ShadowMediaPlayer.MediaInfo(3000, 0))
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
            Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked))
        assertEquals(RingtoneManager.getRingtone(activity, picked).getTitle(activity),
            settings.findViewById<TextView>(R.id.ringtoneNameText).text.toString())

        settings.findViewById<Button>(R.id.buttonBestaetigen).performClick()
        // The URI is stored only once the dialog is confirmed, not when the picker answers.
        assertEquals(picked.toString(), post.get_input()!!.ringtone_uri)

        val service = pressStart(activity)

        // 400 is loud only for the new threshold of 300.
        StandInMicrophone.amplitude = 400
        tick(60)
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        // The newest record is read back from `record_stats.json`, first entry.
        assertEquals(1, readRecords(activity)[0].events.size)
        tick(3)
        assertTrue(post.get_it()!!.info_text.startsWith("Ringtone ended"))

        // Destroying the service writes the settings it ran with into the record.
        service.destroy()
        val stopped = readRecords(activity)[0]
        assertEquals(300, stopped.setting_Q_Threshold)
        assertEquals(2, stopped.setting_Ring_Len)
    }

    @Test
    fun emptyFieldIsRefused() {
        val inForce = post.get_input()
        val settings = openSettings()
        settings.findViewById<EditText>(R.id.cooldownInput).setText("")
        settings.findViewById<Button>(R.id.buttonBestaetigen).performClick()
        assertEquals("Bitte in jedes Feld eine ganze Zahl eingeben.", ShadowToast.getTextOfLatestToast())
        // `assertSame` shows that the refused confirm left the very same InputData object in
        // place.
        assertSame(inForce, post.get_input())
    }
}
