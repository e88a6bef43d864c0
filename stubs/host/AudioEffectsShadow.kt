// Stand-in for the device's audio effects (Robolectric's answer a 4-byte zero for any parameter
// not set, which breaks every short read such as a band level): a five-band equalizer with its
// level range, centre frequencies and presets, and a bass boost that supports strength.
package host

import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Optional
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioEffect

private fun bytes(vararg ints: Int) = ByteBuffer.allocate(ints.size * 4).order(ByteOrder.nativeOrder()).apply { ints.forEach { putInt(it) } }.array()
private fun shorts(vararg values: Int) = ByteBuffer.allocate(values.size * 2).order(ByteOrder.nativeOrder()).apply { values.forEach { putShort(it.toShort()) } }.array()
private fun key(vararg ints: Int): ByteBuffer = ByteBuffer.wrap(bytes(*ints))

@Implements(Equalizer::class)
class EqualizerShadow : ShadowAudioEffect() {
    companion object {
        val centerHz = intArrayOf(60, 230, 910, 3600, 14000)
        val presets = linkedMapOf("Normal" to intArrayOf(0, 0, 0, 0, 0), "Rock" to intArrayOf(500, 300, -100, 300, 500), "Jazz" to intArrayOf(400, 200, -200, 200, 500))
    }

    // Parameters as Equalizer numbers them: 0 bands, 1 level range, 2 band level, 3 centre frequency
    // (mHz), 6 current preset, 7 number of presets, 8 preset name (NUL-terminated).
    override fun getDefaultParameter(parameter: ByteBuffer): Optional<ByteBuffer> {
        val p = IntArray(parameter.remaining() / 4) { parameter.order(ByteOrder.nativeOrder()).getInt(it * 4) }
        val value = when (p.getOrNull(0)) {
            0 -> shorts(centerHz.size)
            1 -> shorts(-1500, 1500)
            2 -> shorts(0)
            3 -> bytes(centerHz[p[1]] * 1000)
            6 -> shorts(0)
            7 -> shorts(presets.size)
            8 -> (presets.keys.elementAt(p[1]) + "\u0000").toByteArray(Charsets.ISO_8859_1)
            else -> null
        }
        return Optional.ofNullable(value?.let { ByteBuffer.wrap(it) })
    }

    /** Choosing a preset sets every band to that preset's level, as the device does. */
    @Implementation
    override fun native_setParameter(psize: Int, param: ByteArray, vsize: Int, value: ByteArray): Int {
        val status = super.native_setParameter(psize, param, vsize, value)
        if (ByteBuffer.wrap(param, 0, psize) == key(6)) {
            val levels = presets.values.elementAt(ByteBuffer.wrap(value).order(ByteOrder.nativeOrder()).short.toInt())
            levels.forEachIndexed { band, level -> super.native_setParameter(8, bytes(2, band), 2, shorts(level)) }
        }
        return status
    }
}

@Implements(BassBoost::class)
class BassBoostShadow : ShadowAudioEffect() {
    // 0 strength supported (int), 1 strength (short, 0..1000).
    override fun getDefaultParameter(parameter: ByteBuffer): Optional<ByteBuffer> =
        Optional.ofNullable(when (parameter) { key(0) -> bytes(1); key(1) -> shorts(0); else -> null }?.let { ByteBuffer.wrap(it) })
}
