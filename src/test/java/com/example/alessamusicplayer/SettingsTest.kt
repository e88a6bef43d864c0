/*
 * Plays a 300-second song, then drives the settings screen with Device taps. It checks the
 * statistics, reset, about, donate and close steps, and that the equalizer dialog's bars reach the
 * service's Equalizer and BassBoost. The activity starts lazily on first use, after the
 * TemporaryFolder rule has made its root.
 */
package com.example.alessamusicplayer

import android.view.MotionEvent
import android.widget.SeekBar
import host.Device
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val tmp = TemporaryFolder()

    private val activity by lazy { Device.start(File(tmp.root, "m").also { TestSongs.mp3(File(it, "larga.mp3"), "Larga", "Ana", seconds = 300) }).get() }
    private fun texts() = Device.texts(Device.topWindow(activity))
    /**
     * settle(0) makes one pass: it delivers service intents and idles the main looper without
     * waiting in real time.
     */
    private fun tap(vararg names: String) = names.forEach { Device.tap(activity, it); Device.settle(0) }

    @Test
    fun statsShowTimePlayedAndResetAboutDonateClose() {
        // 90 000 ms on the looper clock is the 1 min 30 s that the statistics then show for today,
        // this month and the total.
        tap("btnPlayPause"); Device.play(90_000); tap("btnPlayPause")
        tap("btnSettings", "Estadísticas")
        assertTrue(texts().toString(), "Hoy: 0 h 01 min 30 s\nEste mes: 0 h 01 min 30 s\nTotal: 0 h 01 min 30 s" in texts())
        tap("Reiniciar", "Estadísticas")
        assertTrue("Hoy: 0 h 00 min 00 s\nEste mes: 0 h 00 min 00 s\nTotal: 0 h 00 min 00 s" in texts())
        tap("Cerrar", "Acerca de")
        assertEquals(listOf("Alessa Music", "Versión 1.0\nReproductor de música local con letras, listas y modo DJ.", "OK"), texts())
        tap("OK", "Donar")
        assertTrue("¡Gracias por tu apoyo! Esta versión no cobra nada: no se realiza ningún pago." in texts())
        tap("OK", "btnCloseSettings")
        // With every dialog closed, topWindow falls back to the activity's own decor view.
        assertEquals(activity.window.decorView, Device.topWindow(activity))
    }

    /** Drags a bar to this fraction of its width, as a finger does. */
    private fun drag(bar: SeekBar, fraction: Float) {
        // For example, with width 200, padding 10 on each side and fraction 0.75, x = 10 + 0.75 ×
        // 180 = 145.
        val x = bar.paddingLeft + fraction * (bar.width - bar.paddingLeft - bar.paddingRight)
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).forEach { bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, x, bar.height / 2f, 0)) }
    }

    @Test
    fun equalizerBarsSetThePlayingSongsEffects() {
        val service = activity.musicService!!
        tap("btnPlayPause"); Device.play(1000)
        tap("btnSettings", "Ecualizador")
        assertTrue(texts().containsAll(listOf("60 Hz", "230 Hz", "910 Hz", "3600 Hz", "14000 Hz")))
        val bars = Device.views(Device.topWindow(activity)).filterIsInstance<SeekBar>()
        // Progress is the level plus 1500 over EqualizerShadow's −1500..1500 range, so a band
        // level of 0 shows as 1500.
        assertEquals(1500, bars[1].progress)
        drag(bars[1], 0.75f)
        assertTrue(bars[1].progress > 1500)
        assertEquals(bars[1].progress - 1500, service.equalizer!!.getBandLevel(1).toInt())
        drag(bars[5], 0.5f)
        // bars[5] is the bass boost bar, which comes after the five band bars.
        assertEquals(bars[5].progress, service.bassBoost!!.roundedStrength.toInt())
        tap("Presets", "Rock")
        // These are the Rock levels 500, 300, −100, 300 and 500, each plus 1500.
        assertEquals(listOf(2000, 1800, 1400, 1800, 2000), bars.take(5).map { it.progress })
        assertEquals(300, service.getEqualizerBandLevel(1).toInt())
    }
}
