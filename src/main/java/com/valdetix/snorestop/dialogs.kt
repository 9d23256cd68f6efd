/*
 * Works on record_stats.json, a JSON list of AudioRecord read with Gson. delete_Record_Alert
 * rewrites the list without one record and then calls back; records_Dialog lists the events of all
 * records, and a tapped row opens audio_Player_Dialog, which binds a SimpleAudioPlayer to the
 * clip, a loudness view and a seek bar.
 */
package com.valdetix.snorestop

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File

class dialogs(private val context: Context) {

    /**
     * Asks before the record with this id is removed from record_stats.json; onDeleted runs after
     * the list is saved. Declining changes nothing.
     */
    fun delete_Record_Alert(id: Long, onDeleted: () -> Unit) {
        AlertDialog.Builder(context)
            .setTitle("Statistik löschen")
            .setMessage("Soll diese Statistik wirklich gelöscht werden?")
            .setPositiveButton("Ja") { _, _ ->
                val file = File(context.filesDir, "record_stats.json")
                val gson = Gson()
                val type = object : TypeToken<MutableList<AudioRecord>>() {}.type
                // Gson gives null for empty text; that becomes an empty list, so an empty file is
                // written back as "[]".
                val records: MutableList<AudioRecord> = gson.fromJson(file.readText(), type) ?: mutableListOf()
                // Every record with this id is removed; an unknown id writes the list back
                // unchanged.
                records.removeAll { it.id == id }
                file.writeText(gson.toJson(records))
                onDeleted()
            }
            .setNegativeButton("Nein", null)
            .show()
    }

    /**
     * Lists the events of all records in record_stats.json, newest first; a tap on a row opens
     * its clip in the audio player.
     */
    fun records_Dialog() {
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_records, null)
        val eventListLayout = dialogView.findViewById<LinearLayout>(R.id.eventListLayout)

        val file = File(context.filesDir, "record_stats.json")
        val type = object : TypeToken<List<AudioRecord>>() {}.type
        // A missing file and an empty one both lead to an empty list and the placeholder row
        // below.
        val records: List<AudioRecord> = if (file.exists()) Gson().fromJson(file.readText(), type) ?: emptyList() else emptyList()
        // Flattening drops which record an event belongs to; for timestamps 1000 and 5000 the row
        // for 5000 comes first.
        val events = records.flatMap { it.events }.sortedByDescending { it.timestamp }
        val statistics = Statistics(context)

        for (event in events) {
            eventListLayout.addView(TextView(context).apply {
                text = "${statistics.formatTimestamp(event.timestamp)}   Ø ${event.average}   ${event.duration} s"
                textSize = 16f
                setPadding(16, 16, 16, 16)
                // Each row keeps its own event, so a tap opens that event's clip.
                setOnClickListener { audio_Player_Dialog(event) }
            })
        }
        if (events.isEmpty()) {
            eventListLayout.addView(TextView(context).apply {
                text = "Keine Aufnahmen gefunden."
                setPadding(16, 16, 16, 16)
            })
        }

        AlertDialog.Builder(context)
            .setTitle("Aufnahmen")
            .setView(dialogView)
            .setPositiveButton("Schließen", null)
            .show()
    }

    private fun audio_Player_Dialog(event: Event) {
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_audio_player, null)
        val player = SimpleAudioPlayer(context, dialogView.findViewById(R.id.seekBar))

        dialogView.findViewById<TextView>(R.id.audioFileName).text = File(event.filePath).name
        // setupAmpCanvas receives the event's timestamp, not its file path.
        dialogView.findViewById<LinearLayout>(R.id.audio_canvas).addView(player.setupAmpCanvas(event.timestamp))
        player.setupSeekBar()
        dialogView.findViewById<Button>(R.id.btnPlay).setOnClickListener { player.playAudio(event.filePath) }
        dialogView.findViewById<Button>(R.id.btnPause).setOnClickListener { player.pause() }
        dialogView.findViewById<Button>(R.id.btnStop).setOnClickListener { player.stop() }

        AlertDialog.Builder(context)
            .setTitle("Aufnahme")
            .setView(dialogView)
            .setPositiveButton("Schließen", null)
            .setOnDismissListener { player.stop() }
            .show()
    }
}
