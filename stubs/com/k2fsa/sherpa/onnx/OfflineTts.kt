// Stand-in for the native speech engine, whose library and model can't be had here: only what
// TtsHelper calls. The speech comes from Debian's espeak-ng; the model files are not read.
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Fixed here, so sampleRate() always gives 22050, while the real engine reports its loaded model's
 * rate.
 */
private const val SAMPLE_RATE = 22050
private const val CHUNK_SAMPLES = 4096
private const val WAV_HEADER_BYTES = 44

/** The engine's settings; the stand-in reads none of the model files that they name. */
class OfflineTtsConfig(val modelDir: String)

/**
 * Every argument but modelDir is ignored, whereas the real function builds the model settings from
 * them.
 */
fun getOfflineTtsConfig(
    modelDir: String,
    modelName: String,
    acousticModelName: String,
    vocoder: String,
    voices: String,
    lexicon: String,
    dataDir: String,
    dictDir: String,
    ruleFsts: String,
    ruleFars: String,
): OfflineTtsConfig = OfflineTtsConfig(modelDir)

class GeneratedAudio(val samples: FloatArray, val sampleRate: Int) {
    /** Writes the samples as a 16-bit mono PCM WAV file. */
    fun save(filename: String): Boolean {
        val data = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (s in samples) data.putShort((s.coerceIn(-1f, 1f) * Short.MAX_VALUE).toInt().toShort())
        val header = ByteBuffer.allocate(WAV_HEADER_BYTES).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data.capacity()).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(sampleRate).putInt(sampleRate * 2)
            .putShort(2).putShort(16).put("data".toByteArray()).putInt(data.capacity())
        File(filename).outputStream().use {
            it.write(header.array())
            it.write(data.array())
        }
        return true
    }
}

/**
 * Both arguments are ignored; the real constructor loads the model the config names.
 */
class OfflineTts(assetManager: AssetManager?, config: OfflineTtsConfig) {
    fun sampleRate(): Int = SAMPLE_RATE

    /**
     * Speaks text with espeak-ng at 175 x speed words a minute and pitch sid mod 100, handing the
     * samples to callback in chunks; a callback that returns 0 ends the generation.
     */
    fun generateWithCallback(text: String, sid: Int, speed: Float, callback: (FloatArray) -> Int): GeneratedAudio {
        val process = ProcessBuilder(
            "espeak-ng", "-v", "cmn", "-s", (175 * speed).toInt().toString(),
            "-p", (sid % 100).toString(), "--stdin", "--stdout"
        ).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        process.outputStream.use { it.write(text.toByteArray()) }
        val handed = ArrayList<FloatArray>()
        try {
            val input = process.inputStream
            input.readNBytes(WAV_HEADER_BYTES)
            while (true) {
                val bytes = input.readNBytes(CHUNK_SAMPLES * 2)
                if (bytes.size < 2) break
                val shorts = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                val chunk = FloatArray(shorts.remaining()) { shorts.get(it) / 32768f }
                handed.add(chunk)
                if (callback(chunk) == 0) break
            }
        } finally {
            process.destroy()
        }
        val samples = FloatArray(handed.sumOf { it.size })
        var at = 0
        for (chunk in handed) {
            chunk.copyInto(samples, at)
            at += chunk.size
        }
        return GeneratedAudio(samples, SAMPLE_RATE)
    }
}
