/*
 * Robolectric tests of the statistics dialog, fed before each test by a JSON file that holds two
 * recordings, the newer written first. `shownTexts` reads the text rows of the dialog's list. The
 * tests check that mode 1 shows only the newest recording while the menu shows all of them. They
 * also check that an unreadable file gives an error alert and an empty list, and that a recording
 * is deleted only after the positive button of a confirmation. Deletion is checked through
 * `readRecords`, which parses the same file.
 */
package com.valdetix.snorestop

import android.content.DialogInterface
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StatisticsTest {

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val file = File(activity.filesDir, "record_stats.json")
    /**
     * The larger `startTime` makes this the newer recording; its length of 3725 s is 3600 + 120 +
     * 5 and is shown as 01:02:05.
     */
    private val newest = AudioRecord(startTime = 2_000_000L, record_Len = 3725, stats_Events = 3,
        stats_AV_Event = 40, stats_AV_Cooldown = 10,
        stats_Peak5 = 30, stats_Peak8 = 10, stats_Peak10 = 5, stats_Peak = 5)
    private val oldest = AudioRecord(startTime = 1_000_000L, record_Len = 60)

    @Before
    fun writeRecords() {
        file.writeText(Gson().toJson(listOf(newest, oldest)))
    }

    /** The texts of the statistics dialog now showing, one per row. */
    private fun shownTexts(): List<String> {
        val layout = ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.eventListLayout)
        // Rows that are not TextViews are skipped by `mapNotNull`.
        return (0 until layout.childCount).mapNotNull { (layout.getChildAt(it) as? TextView)?.text?.toString() }
    }

    /**
     * Only rows that contain the recording label belong to a recording; other rows, such as delete
     * links, are dropped.
     */
    private fun recordTexts() = shownTexts().filter { it.contains("Aufnahme:") }

    @Test
    fun newestModeAndAllFromTheMenu() {
        Statistics(activity).action_show_stats(1)
        val shown = recordTexts().single()
        assertTrue(shown.contains("Länge:       01:02:05"))
        assertTrue(shown.contains("Events:      3"))
        assertTrue(shown.contains("Effizienz:    75.00 %"))
        assertTrue(shown.contains("Peak  0-50%:  00:00:30 / 60 %"))
        assertTrue(shown.contains("Peak 50-80%:  00:00:10 / 20 %"))
        assertTrue(shown.contains("Peak 80-99%:  00:00:05 / 20 %"))

        shadowOf(activity).clickMenuItem(R.id.stats)
        val all = recordTexts()
        assertEquals(2, all.size)
        // The second row belongs to `oldest`, whose 60 s show as 00:01:00.
        assertTrue(all[1].contains("Länge:       00:01:00"))
    }

    @Test
    fun damagedFileGivesAlertAndNoRecordings() {
        // The text is not valid JSON, so parsing it fails.
        file.writeText("[{kaputt")
        Statistics(activity).action_show_stats(0)
        assertEquals("Fehler", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        assertEquals(listOf("Keine Aufnahmen gefunden."), shownTexts())
    }

    @Test
    fun deleteAfterConfirmationOnly() {
        Statistics(activity).action_show_stats(0)
        // Each recording has its own delete row; index 1 is the one for `oldest`.
        val deleteOldest = ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.eventListLayout)
            .let { layout -> (0 until layout.childCount).map { layout.getChildAt(it) } }
            .filter { (it as? TextView)?.text == "⚡ Diese Statistik Löschen!" }[1]

        deleteOldest.performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Runs the work the dialog posted, so the file and list are up to date before the check.
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(newest.id, oldest.id), readRecords(activity).map { it.id })

        deleteOldest.performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(newest.id), readRecords(activity).map { it.id })
        // After the delete the list is redrawn with only the remaining recording.
        assertEquals(1, recordTexts().size)
    }
}
