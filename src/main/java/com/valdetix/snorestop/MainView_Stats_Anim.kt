package com.valdetix.snorestop

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.view.View
import kotlin.math.min

// Statistik mit Animation
class MainView_Stats_Anim(context: Context) : View(context) {
    private var a=0f; //  (Amplitude = Volume) - threshold_old
    private var b=0f; // (sendet mit)
    private var c=0f; // (Durchschnitt Amplitude = Volume)

    private var step = 0

    private var threshold = 0f
    private var threshold_old = 0f

    // Aktuelle Werte für die 3 Balken
    private var values = floatArrayOf(0f, 0f, 0f)

    // Werte, zum Übergeben der Daten
    private var temp_values = floatArrayOf(0f, 0f, 0f)

    // ALte Werte, zum Übergeben der Daten
    private var oldval = floatArrayOf(0f, 0f, 0f)
    /**
     * Holds the last target values, which become the start point of the next animation.
     */
    private var oldval_set = floatArrayOf(0f, 0f, 0f)

    private var targetValues = floatArrayOf(0f, 0f, 0f)
    private var ampScale = 1f // Skalierungsfaktor

    private val animationHandler = Handler(Looper.getMainLooper())

    private var infoText = ""
    private val paddingLeft = 120f
    private val barHeight = 44f

    private val colors = arrayOf(
        0xFF00FF00.toInt(),   // Grün
        0xFFFFFF00.toInt(),   // Gelb
        0xFFFF0000.toInt()    // Rot
    )

    // Das ist der prozentuale Grenzwert, von dem bis zum jeweiligen anderen Grenzwert gezeichnet wird
    private val thresholds = arrayOf(
        0.0f,
        0.5f, // Gelb beginnt ab 50%
        0.8f  // Rot beginnt ab 80%
    )

    // Das ist der prozentuale Grenzwert, bis zu dem gezeichnet wird. Über den Grenzwert wird nicht mehr gezeichnet!
    private val ends = arrayOf(
        0.5f, // Grün endet ab 50%
        0.8f, // Gelb endet ab 80%
        Float.MAX_VALUE  // Rest auf rot
    )

    private val barPosY = arrayOf(
        80f, // 1. pos y
        155f, // 2. pos y
        230f // 3. pos y
    )

    private val labelsText = arrayOf(
        "🔊", // (Amplitude = Volume) - threshold_old
        "📢", // (sendet mit)
        "📊"  // (Durchschnitt Amplitude = Volume)
    )


    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 28f
        color = Color.DKGRAY
    }

    fun setData(amplitude: Float, average: Float, average_total: Float, threshold: Float, infoText: String) {
        // Infotext und Threshold
        this.infoText = infoText
        this.threshold = threshold

        temp_values[0] = amplitude
        temp_values[1] = average
        temp_values[2] = average_total

        // Alte Daten merken
        oldval[0] = oldval_set[0]
        oldval[1] = oldval_set[1]
        oldval[2] = oldval_set[2]

        step = 0

        Thread {
            val steps = 20 // Anzahl Schritte
            // step runs from 1 to 20, so progress runs from 0.05 to 1. The animation takes
            // about 20 × 40 ms = 800 ms.
            while (step < steps) {
                step++
                val progress = step / steps.toFloat()
                for (i in values.indices) {
                    values[i] = oldval[i] + (temp_values[i] - oldval[i]) * progress
                }
                // This runs off the UI thread, so postInvalidate is needed instead of invalidate.
                postInvalidate() // neu zeichnen
                Thread.sleep(40L) // Bildfrequenz anpassen
            }
        }.start()

        // Stored after the thread starts, so the next setData animates from these targets.
        oldval_set[0] = temp_values[0]
        oldval_set[1] = temp_values[1]
        oldval_set[2] = temp_values[2]
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Converts values to pixels. For example, width 1200 and threshold 300 give 900 / 900 = 1
        // px per unit, so the threshold line sits at 120 + 300 = 420.
        ampScale = (width-300) / (threshold + 600f)

        paint.color = Color.BLACK
        // drawBar changes the size and colour, so both are set again every frame.
        paint.textSize = 48f
        canvas.drawText(infoText, 10f, 48f, paint)

        for (i in values.indices) {
            drawBar(canvas, labelsText[i], values[i], barPosY[i], barHeight)
        }
    }

    // Beschriftung, Wert des Balkens, obere Y-Position, Höhe des Balkens
    private fun drawBar(canvas: Canvas, label: String, value: Float, posY: Float, barHeight: Float) {
        // Beschriftung
        paint.textSize = 56f
        paint.color = Color.BLACK
        paint.isAntiAlias = true
        // The shadow layer stays on the shared paint and also affects the later rectangles and the
        // info text.
        paint.setShadowLayer(2f, 1f, 1f, Color.GRAY)

        canvas.drawText(label, 10f, posY + barHeight / 2f, paint)

        // Unterkante des Balkens
        val y = posY + barHeight

        // Erst der Schatten, dann der farbige Balken
        for(i in colors.indices){
            // Segments are green from 0 to 0.5 of threshold, yellow from 0.5 to 0.8 and red above
            // that. Each segment is drawn only past its start and is clipped at min(value, end).
            // For threshold 100 and value 90, this gives 0–50, 50–80 and 80–90.
            if(value > threshold * thresholds[i]){
                // Schattenbreite
                val shadow_width = 5f

                // Grenzwert
                val start = threshold * thresholds[i]

                // Wo der Wert non plus ultra ist (und nur max bis dahin gezeichnet wird)
                val end = threshold * ends[i]

                // Color für Schatten
                paint.color = Color.BLACK

                // Canvas muss in Pixel, nicht 1 - 100% (0.xy)
                // Schatten
                canvas.drawRect(
                    paddingLeft + shadow_width + start.coerceAtLeast(0f) * ampScale,           // links
                    posY + shadow_width,                                            // oben
                    paddingLeft + shadow_width + min(value, end).coerceAtLeast(0f) * ampScale, // rechts
                    y + shadow_width,                                               // unten
                    paint
                )

                // Color für Rechteck
                paint.color = colors[i]

                // Balken
                canvas.drawRect(
                    paddingLeft + start.coerceAtLeast(0f) * ampScale,           // links
                    posY,                                            // oben
                    paddingLeft + min(value, end).coerceAtLeast(0f) * ampScale, // rechts
                    y,                                               // unten
                    paint
                )
            }

            threshold_old = threshold

            paint.color = Color.BLACK
            paint.strokeWidth = 4f // Dicke der Linie
            // The vertical marker at the threshold reaches 10 px above and below the bar.
            val thresholdPos = paddingLeft + threshold * ampScale
            canvas.drawLine(thresholdPos, posY - 10f,
                            thresholdPos, y + 10f, paint)
        }
    }
}
