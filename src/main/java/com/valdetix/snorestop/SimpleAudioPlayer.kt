/*
 * Plays one recording at a time through a single MediaPlayer and keeps a SeekBar in step with it.
 * It can also build a view that draws stored amplitude samples as a red line graph. playAudio
 * behaves in one of three ways: with no player it creates and starts one, after pause() it
 * resumes, and while playing it stops and restarts. A main-thread runnable copies the playback
 * position into the bar every 500 ms until stop() removes it and releases the player. setupSeekBar
 * must be called before user drags can seek.
 */
package com.valdetix.snorestop

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Toast
import com.google.gson.Gson
import java.io.File
import java.io.IOException

class SimpleAudioPlayer(
    private val context: Context,
    private val seekBar: SeekBar
) {
    /**
     * Null whenever nothing is loaded; playAudio uses null to decide to build a fresh player.
     */
    private var mediaPlayer: MediaPlayer? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set only by pause() while playing, so that playAudio resumes instead of restarting.
     */
    private var isPaused = false

    /**
     * Reposts itself every 500 ms while a player exists; once stop() has nulled the player, the
     * let block is skipped and the chain ends.
     */
    private val updateSeekBarRunnable = object : Runnable {
        override fun run() {
            mediaPlayer?.let {
                seekBar.progress = it.currentPosition
                handler.postDelayed(this, 500)
            }
        }
    }

    fun setupSeekBar() {
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // The runnable's own progress updates also fire this callback with fromUser false,
                // so they never loop back into seekTo.
                if (fromUser) mediaPlayer?.seekTo(progress)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
    }

    fun setupAmpCanvas(timestamp: Long): View {
        val samplesFile = File(context.filesDir, "samples_${timestamp}.json")
        val ampArray: Array<Float> = if (samplesFile.exists()) {
            // A null parse result fails the !! check and throws here.
            Gson().fromJson(samplesFile.readText(), Array<Float>::class.java)!!
        } else {
            emptyArray()
        }

        val canvasView = object : View(context) {
            override fun onDraw(canvas: Canvas) {
                super.onDraw(canvas)

                val paint = Paint().apply {
                    color = Color.RED
                    strokeWidth = 4f
                }

                val textPaint = Paint().apply {
                    color = Color.BLACK
                    textSize = 48f
                }

                // Pixels per sample; for example, a width of 1000 with 250 samples gives 4. With
                // no samples this is Infinity, but the loop below then runs zero times.
                val faktor = width.toFloat() / ampArray.size

                for (i in 0 until ampArray.size - 1) {

                    val x1 = (i * faktor).toInt()
                    // The sample divided by 20 is measured up from the bottom edge; at height 600
                    // a sample of 2000 gives y = 500.
                    val y1 = height.toFloat() - (ampArray[i])/20
                    val x2 = ((i + 1) * faktor).toInt()
                    val y2 = height.toFloat() - (ampArray[i + 1])/20

                    // With more samples than pixels, neighbouring x values truncate to the same
                    // integer, and those segments are not drawn.
                    if (x1 != x2) {
                        canvas.drawLine(x1.toFloat(), y1, x2.toFloat(), y2, paint)
                    }
                }
            }
        }

        canvasView.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            600
        )
        canvasView.setBackgroundColor(Color.LTGRAY)

        return canvasView
    }

    fun playAudio(filePath: String) {
        if (mediaPlayer == null) {
            // Neu starten
            val player = MediaPlayer()
            // Assigned before the try so that stop() in the catch can release it.
            mediaPlayer = player
            try {
                player.apply {
                    setDataSource(filePath)
                    prepare()
                    start()
                }
            } catch (e: IOException) {
                // A missing or unreadable file: the player is released and nothing plays.
                stop()
                Toast.makeText(context, "Aufnahme kann nicht abgespielt werden", Toast.LENGTH_SHORT).show()
                return
            }
            isPaused = false
            // Duration in milliseconds, the same unit as currentPosition and seekTo.
            seekBar.max = player.duration
            handler.post(updateSeekBarRunnable)
        } else if (isPaused) {
            // Weiterspielen nach Pause
            mediaPlayer?.start()
            isPaused = false
        } else {
            // Nochmal abspielen → stoppen und neu starten
            stop()
            // stop() has nulled the player, so this call takes the first branch and recurses only
            // once.
            playAudio(filePath)
        }
    }

    fun pause() {
        mediaPlayer?.let {
            // A finished or stopped player is not marked paused, so the next playAudio restarts
            // it.
            if (it.isPlaying) {
                it.pause()
                isPaused = true
            }
        }
    }

    fun stop() {
        // Removed first so the runnable cannot read a released player.
        handler.removeCallbacks(updateSeekBarRunnable)
        mediaPlayer?.let {
            if (it.isPlaying) it.stop()
            it.release()
        }
        mediaPlayer = null
    }
}
