/*
 * Runs offline speech synthesis with a sherpa-onnx OfflineTts model and plays the result live
 * through a streaming AudioTrack. initModel must run first: it builds the model from files under
 * the app's internal files directory, then opens the track at the model's sample rate.
 * convertTextPlayAudio hands the text to a shared executor. There, generateWithCallback passes
 * each chunk of samples to callback, which writes it to the track until stopPlayback sets the
 * stopped flag. When generation ends, the full audio is saved to generated.wav, whose path
 * getAudioFile returns, and the TtsCallback receives a status string.
 */
package com.k2fsa.sherpa.onnx

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaPlayer
import android.net.Uri
import android.util.Log
import com.TtsTaskExecutor
import com.dc_2
import com.xt.ddttssdk.api.TtsCallback
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class TtsHelper(private val context: Context) {
    /**
     * Set only by initTts, and the same holds for track via initAudioTrack; using either before
     * initModel throws UninitializedPropertyAccessException.
     */
    private lateinit var tts: OfflineTts
    private lateinit var track: AudioTrack
    private var isInitialized = false
    /**
     * Set on the calling thread and cleared on the executor thread, so it is volatile to keep the
     * change visible across threads; while it is true, new conversions are refused.
     */
    @Volatile
    private var isGenerating = false
    /**
     * Written by stopPlayback on the caller's thread and read by callback on the executor thread
     * while generation runs.
     */
    @Volatile
    private var stopped = false
    private var mediaPlayer: MediaPlayer? = null


    private fun copyAssets(path: String) {
        try {
            val assets: Array<String?> = context.getAssets().list(path)!!
            if (assets.size == 0) {
                copyFile(path)
            } else {
                val fullPath = context.getExternalFilesDir(null).toString() + "/" + path
                val dir = File(fullPath)
                dir.mkdirs()
                for (asset in assets) {
                    val p: String = if (path == "") "" else "$path/"
                    copyAssets(p + asset)
                }
            }
        } catch (ex: IOException) {
            Log.e(TAG, "Failed to copy $path. $ex")
        }

    }

    private fun copyDataDir(dataDir: String): String {
        Log.i(TAG, "data dir is $dataDir")
        copyAssets(dataDir)

        val newDataDir = context.getExternalFilesDir(null)!!.absolutePath
        Log.i(TAG, "newDataDir: $newDataDir")
        return newDataDir
    }

    private fun copyFile(filename: String) {
        try {
            val istream = context.getAssets().open(filename)
            val newFilename = context.getExternalFilesDir(null).toString() + "/" + filename
            val ostream = FileOutputStream(newFilename)
            val buffer = ByteArray(1024)
            var read = 0
            while (read != -1) {
                ostream.write(buffer, 0, read)
                read = istream.read(buffer)
            }
            istream.close()
            ostream.flush()
            ostream.close()
        } catch (ex: Exception) {
            Log.e(TAG, "Failed to copy $filename, $ex")
        }
    }




    /**
     * Must run after initTts because the track's rate comes from the model. getMinBufferSize
     * returns bytes, and each float sample takes 4 of them: at 24000 Hz, for example, one second
     * of mono audio is 24000 floats, or 96000 bytes. MODE_STREAM lets callback feed chunks as they
     * are produced, and the final play() leaves the track ready for those writes.
     */
    private fun initAudioTrack() {
        val sampleRate = tts.sampleRate()
        val bufLength =
                AudioTrack.getMinBufferSize(
                        sampleRate,
                        AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_FLOAT
                )
        Log.i(TAG, "sampleRate: $sampleRate, buffLength: $bufLength")

        val attr =
                AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .build()

        val format =
                AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .setSampleRate(sampleRate)
                        .build()

        track =
                AudioTrack(
                        attr,
                        format,
                        bufLength,
                        AudioTrack.MODE_STREAM,
                        AudioManager.AUDIO_SESSION_ID_GENERATE
                )
        track.play()
    }

    /**
     * Builds every model path under the app's internal files directory. The lexicon and rule FST
     * values are comma-separated lists of files, two lexicons and three FSTs.
     */
    private fun initTts() {
        // Kokoro multi-lang model
        val modelDir = context.getFilesDir().getAbsolutePath() + "/kokoro-multi-lang-v1_0"
        val dataDir = context.getFilesDir().getAbsolutePath() + "/kokoro-multi-lang-v1_0/espeak-ng-data"
        val dictDir = context.getFilesDir().getAbsolutePath() + "/kokoro-multi-lang-v1_0/dict"
        val modelName = "model.onnx"
        val ruleFars = ""
        val lexicon = "${modelDir}/lexicon-us-en.txt,${modelDir}/lexicon-zh.txt"
        val ruleFsts =
                "${modelDir}/phone-zh.fst,${modelDir}/date-zh.fst,${modelDir}/number-zh.fst"

        val config =
                getOfflineTtsConfig(
                modelDir = modelDir,
                modelName = modelName,
                acousticModelName = "",
                vocoder = "",
                voices = "voices.bin",
                lexicon = lexicon,
                dataDir = dataDir,
                dictDir = dictDir,
                ruleFsts = ruleFsts,
                ruleFars = ruleFars
        )

        // With no asset manager, the model is read from the file paths in config, so those files
        // must already be on disk when initModel runs.
        tts = OfflineTts(assetManager = null, config = config)
    }

    /**
     * Sets stopped first so the next callback call stops the track. Then pause and flush drop any
     * samples already queued, so the sound ends at once. Needs initModel to have run.
     */
    fun stopPlayback() {
        stopped = true
        track.pause()
        track.flush()
    }

    /**
     * Called by generateWithCallback with each chunk of samples. WRITE_BLOCKING waits until the
     * whole chunk is queued, which holds generation to playback speed. It returns 1 after writing;
     * once stopped is set, it stops the track and returns 0 without writing.
     */
    internal fun callback(samples: FloatArray): Int {
        if (!stopped) {
            track.write(samples, 0, samples.size, AudioTrack.WRITE_BLOCKING)
            return 1
        } else {
            track.stop()
            return 0
        }
    }

    /**
     * Runs once, and later calls return early. The model is built before the track because
     * initAudioTrack reads tts.sampleRate(). isInitialized is set only after both steps finish, so
     * a step that throws leaves it false.
     */
    fun initModel() {
        if (isInitialized) {
            return
        }
        Log.i(TAG, "Start to initialize TTS")
        initTts()
        Log.i(TAG, "Finish initializing TTS")

        Log.i(TAG, "Start to initialize AudioTrack")
        initAudioTrack()
        Log.i(TAG, "Finish initializing AudioTrack")
        isInitialized = true
    }

    /**
     * Three early exits come first. Not initialized and already generating each report a message
     * through callback, but a wrong dc_2.a value returns with no callback at all. Otherwise the
     * work runs on the executor thread and this call returns at once.
     */
    fun convertTextPlayAudio(text: String, sid: Int = 0, speed: Float = 1.0f,callback: TtsCallback) {
        if (!isInitialized ) {
            Log.e(TAG, "TTS not initialized")
            callback.callback("model not initialized")
            return
        }

        if (isGenerating) {
            Log.w(TAG, "Already generating audio, please wait")
            callback.callback("Already generating audio, please wait")
            return
        }

        // Only proceed when the plugin entry has set the expected flag
        if (dc_2.a != 3600) {
            return
        }

        // Setting isGenerating here blocks a second call until the task's finally clears it.
        // stopped is reset so that a stop from the last run does not end this one.
        isGenerating = true
        stopped = false

        // Pause and flush to prepare for new audio
        track.pause()
        // flush only discards queued samples while the track is paused or stopped, hence the pause
        // before it. play() then restarts the track, which callback may have stopped during an
        // earlier stopped run.
        track.flush()
        track.play()


        // Lazily create the shared executor
        if (TtsTaskExecutor.instance == null) {
            // Checked again under the class lock so only one is ever made.
            synchronized(TtsTaskExecutor::class.java) {
                if (TtsTaskExecutor.instance == null) {
                    TtsTaskExecutor.instance = TtsTaskExecutor()
                }
            }
        }
        val executor = TtsTaskExecutor.instance
        // Runs on the pool thread. this::callback streams samples to the track as generation
        // proceeds, and the returned audio holds all the samples for saving.
        val task = Runnable {
            try {
                Log.d(TAG, "TTS  generateWithCallback")
                val audio =
                        tts.generateWithCallback(
                                text = text,
                                sid = sid,
                                speed = speed,
                                callback = this::callback
                        )
                // Save audio to file if needed
                val fileName =
                        context.getFilesDir().getAbsolutePath() + "/generated.wav"
                Log.d(TAG, "TTS filename :" + fileName)
                // An empty result is not saved, and only saved audio is reported as "success".
                var saved = false
                if (audio.samples.isNotEmpty()) {
                    saved = audio.save(fileName)
                }
                Log.d(TAG, "TTS save filename :" + fileName)
                // Cleared before notifying, so a call to convertTextPlayAudio made from inside the
                // callback is not refused.
                isGenerating = false
                callback.callback(if (saved) "success" else "no audio saved")
            } finally {
                // Also clears the flag when generation or saving throws; in that case the
                // TtsCallback is never invoked.
                isGenerating = false
            }
        }
        // When the executor's shutdown flag is set, the caller gets an IllegalStateException and
        // no task is submitted.
        if (executor.isShutdown.get()) {
            throw IllegalStateException("线程池已关闭")
        }
         executor.pool.execute(task)

    }

     /**
      * Same path the task saves to. The file holds audio from the last run that saved any, and it
      * may be absent if none has.
      */
     fun getAudioFile(): String {
        return context.getFilesDir().getAbsolutePath() + "/generated.wav"
    }


    private fun playSavedAudio(filename: String) {
        // 如果已有MediaPlayer实例，先停止它
        mediaPlayer?.stop()
        
        // 创建并播放新的音频
        mediaPlayer = MediaPlayer.create(context, Uri.fromFile(File(filename)))
        mediaPlayer?.start()
    }

    companion object {
        private const val TAG = "sherpa-onnx"
    }
}
