/*
 * Keeps one process-wide set of download settings, model state, context and TtsHelper in the
 * companion, so every TtsSDK instance sees the same values. checkAndDownloadModel records the
 * application context and either reports the model present or starts one background thread that
 * fetches "<downloadUrl>/<modelName>.zip" into cacheDir and unpacks it into filesDir, updating
 * state as it goes. startConvert needs that context and a complete model folder, then reuses a
 * single TtsHelper that it makes on first use. Calls must therefore come in order: settings, then
 * checkAndDownloadModel, then startConvert.
 */
package com.xt.ddttssdk.api

import android.app.Activity
import android.content.Context
import android.util.Log
import android.widget.Toast
import com.k2fsa.sherpa.onnx.TtsHelper
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipFile

/** The SDK behind every plug-in call; a new one is made for each call, so the state is shared. */
class TtsSDK {

    /**
     * Nothing is checked here; a bad or missing URL shows up only when a download runs, as
     * "download failed: ...".
     */
    fun setPrivateDownloadServer(downloadUrl: String, modelName: String) {
        Companion.downloadUrl = downloadUrl
        Companion.modelName = modelName
    }

    /** The same two settings as JSON: {"downloadUrl": "...", "modelName": "..."}. */
    fun setResourceString(json: String) {
        val settings = JSONObject(json)
        // getString throws JSONException when either key is missing, and then neither setting
        // changes.
        setPrivateDownloadServer(settings.getString("downloadUrl"), settings.getString("modelName"))
    }

    fun needSupportEnglish(supportEn: Boolean) {
        // Only modelReady reads this, so turning it on after a Chinese-only download makes the
        // next check fetch the archive again.
        supportEnglish = supportEn
    }

    /** True when the model is ready; else starts a download, unless one is running, and returns false. */
    fun checkAndDownloadModel(activity: Activity, showToastStatus: Boolean): Boolean {
        val appContext = activity.applicationContext
        context = appContext
        if (modelReady(appContext)) {
            state = "downloaded"
            return true
        }
        // The check and the set share one lock, so two concurrent calls cannot both start a
        // thread.
        synchronized(Companion) {
            if (downloading) return false
            downloading = true
        }
        state = "downloading 0%"
        if (showToastStatus) toast(activity, state)
        Thread {
            // The end is posted as a toast before the state shows it.
            val end = try {
                download(appContext)
                "downloaded"
            } catch (ex: Exception) {
                Log.e(TAG, "Failed to download the model. $ex")
                "download failed: ${ex.message}"
            }
            if (showToastStatus) toast(activity, end)
            state = end
            downloading = false
        }.start()
        return false
    }

    fun getModelState(): String = state

    fun startConvert(text: String, id: Int, speed: Double, callback: TtsCallback) {
        val appContext = context
        // context stays null until checkAndDownloadModel has run once; either way the refusal goes
        // through the callback instead of an exception.
        if (appContext == null || !modelReady(appContext)) {
            callback.callback("model not initialized")
            return
        }
        // Made by the first accepted call and reused after, so getTTSAudioFile and stopConvert act
        // on the latest conversion.
        val tts = helper ?: TtsHelper(appContext).also { helper = it }
        tts.initModel()
        tts.convertTextPlayAudio(text, id, speed.toFloat(), callback)
    }

    /**
     * Empty string until a conversion has made the helper.
     */
    fun getTTSAudioFile(): String = helper?.getAudioFile() ?: ""

    fun stopConvert() {
        helper?.stopPlayback()
    }

    private fun modelReady(context: Context): Boolean {
        val dir = File(context.filesDir, MODEL_DIR)
        val zh = listOf("model.onnx", "voices.bin", "lexicon-zh.txt").all { File(dir, it).isFile }
        // With English off the three Chinese files are enough; with it on, lexicon-us-en.txt and
        // the dict folder are required too.
        return zh && (!supportEnglish || (File(dir, "lexicon-us-en.txt").isFile && File(dir, "dict").isDirectory))
    }

    private fun toast(activity: Activity, text: String) {
        activity.runOnUiThread { Toast.makeText(activity, text, Toast.LENGTH_SHORT).show() }
    }

    /** Fetches the archive, showing the progress in the state, and unpacks it under filesDir. */
    private fun download(context: Context) {
        val connection = URL("$downloadUrl/$modelName.zip").openConnection() as HttpURLConnection
        val archive = File(context.cacheDir, "$modelName.zip")
        try {
            // Reading responseCode sends the request; any non-2xx answer, such as a 404 for an
            // absent archive, fails the download.
            if (connection.responseCode !in 200..299) {
                throw IOException("HTTP ${connection.responseCode}")
            }
            val total = connection.contentLengthLong
            var received = 0L
            connection.inputStream.use { input ->
                archive.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    var read = input.read(buffer)
                    while (read != -1) {
                        output.write(buffer, 0, read)
                        received += read
                        // For example 3,000 of 12,000 bytes gives "downloading 25%"; when the
                        // length is unknown (-1) the state stays "downloading 0%" until the end.
                        if (total > 0) state = "downloading ${received * 100 / total}%"
                        read = input.read(buffer)
                    }
                }
            }
            ZipFile(archive).use { zip ->
                for (entry in zip.entries()) {
                    // Entry names are taken relative to filesDir, so the archive has to contain
                    // the kokoro-multi-lang-v1_0 folder that modelReady checks; modelName does not
                    // pick the folder.
                    val target = File(context.filesDir, entry.name)
                    if (entry.isDirectory) {
                        target.mkdirs()
                        continue
                    }
                    target.parentFile?.mkdirs()
                    zip.getInputStream(entry).use { input -> target.outputStream().use { input.copyTo(it) } }
                }
            }
        } finally {
            connection.disconnect()
            // The cached archive is removed on success and failure alike; files already unpacked
            // by a failed run remain.
            archive.delete()
        }
    }

    companion object {
        private const val TAG = "TtsSDK"
        private const val MODEL_DIR = "kokoro-multi-lang-v1_0"

        private var downloadUrl: String? = null
        private var modelName: String? = null
        private var supportEnglish = false
        @Volatile
        private var state = "not downloaded"
        @Volatile
        private var downloading = false
        private var context: Context? = null
        private var helper: TtsHelper? = null
    }
}
