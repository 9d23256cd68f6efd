/*
 * Loads every stored AudioRecord from record_stats.json and lists them in a fixed-size dialog.
 * Mode 1 shows only the first entry; any other mode shows them all. Each entry gets a formatted
 * statistics block, a red delete link and a divider. A delete callback closes the dialog and
 * reopens it in mode 0 with the reloaded file. A read or parse failure shows an error alert and
 * continues with an empty list.
 */
package com.valdetix.snorestop

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

class Statistics(private val context: Context) {

    fun action_show_stats(mode: Int) {
        val statsDialog = Dialog(context)
        statsDialog.setContentView(R.layout.dialog_stats)
        statsDialog.setTitle("Statistiken")

        statsDialog.window?.setLayout(
            dpToPx(360), dpToPx(480)
        )

        val gson = Gson()
        val file = File(context.filesDir, "record_stats.json")
        // A missing file is read as an empty JSON list.
        val jsonText = if (file.exists()) file.readText() else "[]"

        val type = object : TypeToken<List<AudioRecord>>() {}.type
        val records: List<AudioRecord> = try {
            // A document that parses to null fails !!, and that exception is caught below like any
            // parse error.
            gson.fromJson<List<AudioRecord>>(jsonText, type)!!
        } catch (e: Exception) {
            e.printStackTrace()
            AlertDialog.Builder(context)
                .setTitle("Fehler")
                .setMessage("Statistiken konnten nicht geladen werden. Datei beschädigt?")
                .setPositiveButton("OK", null)
                .show()
            emptyList()
        }
        val displayRecords = if (mode == 1) {
            records.take(1) // Neueste Aufnahme (vorne in der Liste)
        } else {
            records // Alle Aufnahmen
        }

        val eventListLayout = statsDialog.findViewById<LinearLayout>(R.id.eventListLayout)

        for (record in displayRecords) {
            // The record id is formatted as a millisecond timestamp.
            val recordDate = formatTimestamp(record.id)

            // Cooldown as a share of event, subtracted from 100; for example, event 40 and
            // cooldown 10 give 75.
            val statsEff = 100 - 100f / record.stats_AV_Event * record.stats_AV_Cooldown

            var Peak0_50 = 0
            var Peak50_80 = 0
            var Peak80_99 = 0
            // Sum of the four peak counters, used as the base for the percentages below.
            val AV_Peak_total = (record.stats_Peak5 + record.stats_Peak8 +record.stats_Peak10 +record.stats_Peak).toFloat()

            // The guard keeps all three percentages at 0 when every counter is zero. With 30, 10,
            // 5 and 5, the total is 50 and the shares come out as 60, 20 and 20.
            if (AV_Peak_total != 0f){Peak0_50 = (100f / AV_Peak_total * record.stats_Peak5).roundToInt()}
            if (AV_Peak_total != 0f){Peak50_80 = (100f / AV_Peak_total * record.stats_Peak8).roundToInt()}
            // The last bucket includes stats_Peak. Each share is rounded on its own, so the three
            // need not add up to exactly 100.
            if (AV_Peak_total != 0f){Peak80_99 = (100f / AV_Peak_total * (record.stats_Peak10 + record.stats_Peak)).roundToInt()}

            val stats = """
        🎙️ Aufnahme: $recordDate
        ⏱️ Länge:       ${format_hms(record.record_Len)}
        📊 Events:      ${record.stats_Events}
        ⚡ Effizienz:    ${"%.2f".format(statsEff)} %
        🔉 AV Total:      ${record.stats_AV_Total}
        🎧 AV Event:      ${record.stats_AV_Event}
        💤 AV Cooldown:   ${record.stats_AV_Cooldown}
        ⛰️ Peak  0-50%:  ${format_hms(record.stats_Peak5)} / $Peak0_50 %
        🏔️ Peak 50-80%:  ${format_hms(record.stats_Peak8)} / $Peak50_80 %
        🚀 Peak 80-99%:  ${format_hms(record.stats_Peak10)} / $Peak80_99 %
        🔺 Peak Event:      ${format_hms(record.stats_Peak)}
    """.trimIndent()

            val recordTitle = TextView(context).apply {
                text = stats
                textSize = 16f
                setTextIsSelectable(true)
                setPadding(16, 8, 16, 8)
                setTypeface(null, android.graphics.Typeface.BOLD)
                setTextColor(Color.BLACK)
            }

            eventListLayout.addView(recordTitle)

            val deleteTextView = TextView(context).apply {
                text = "⚡ Diese Statistik Löschen!"
                textSize = 16f
                setTextColor(Color.RED)
                setPadding(16, 16, 16, 16)
                gravity = android.view.Gravity.CENTER
                setOnClickListener {
                    dialogs(context).delete_Record_Alert(record.id) {
                        statsDialog.dismiss()
                        // Always reopens in mode 0, so the full list follows a delete even if only
                        // the newest entry was shown.
                        action_show_stats(0)
                    }
                }            }
            eventListLayout.addView(deleteTextView)

            val divider = View(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    2
                ).apply {
                    setMargins(16, 16, 16, 16)
                }
                // The literal is a Long because it exceeds Int range; toInt keeps its bits as the
                // ARGB color.
                setBackgroundColor(0xFFCCCCCC.toInt())
            }
            eventListLayout.addView(divider)
        }
        // take(1) of an empty list is empty, so checking records covers both modes.
        if (records.isEmpty()){
            eventListLayout.addView(TextView(context).apply{
                text = "Keine Aufnahmen gefunden."
                setPadding(16, 16, 16, 16)
                setTextColor(Color.GRAY)
            })
        }
        // Shown only after every row has been added.
        statsDialog.show()
    }
    fun formatTimestamp(timestamp: Long): String {
        // The id is read as epoch milliseconds and formatted in the device's default locale.
        return SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(Date(timestamp))
    }

    private fun format_hms(seconds: Int): String {
        // For example, 3725 seconds gives 01:02:05; hours are not capped, so 100 hours prints as
        // 100.
        val h = seconds / 3600
        val m = (seconds % 3600) / 60
        val s = seconds % 60
        return String.format("%02d:%02d:%02d", h, m, s)
    }

    private fun dpToPx(dp: Int): Int {
        val scale = context.resources.displayMetrics.density
        // For example, 360 dp at density 2.0 gives 720 px; fractions are truncated.
        return (dp * scale).toInt()
    }
}
