/*
 * Drives the plug-in's ByJs functions through a Robolectric activity against a local ModelServer:
 * a refusal before any model exists, a failed and then a successful download with its toasts, the
 * extra English files, and conversion with a busy rejection, an early stop and a chained request.
 * Because TtsSDK keeps its state in its companion and the server is a lazy companion value, each
 * test builds on what earlier ones left, and the alphabetical prefixes fix that order. Results and
 * awaitDownload turn the asynchronous answers into blocking reads with time limits.
 */
package uts.sdk.modules.ttTtsPlugin

import android.app.Activity
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import modelserver.ModelServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The SDK keeps its state across tests, so they run in name order, as one host session would. */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class IndexTest {
    private lateinit var activity: Activity
    /**
     * A getter, so it always follows the activity made before the current test.
     */
    private val modelDir get() = File(activity.filesDir, MODEL)

    @Before
    fun handActivityToHost() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.activity = activity
    }

    @Test
    fun a_convertBeforeTheModelIsThereIsRefused() {
        val results = Results()
        // Runs while TtsSDK has no context yet, so startConvert answers through complete without
        // making a TtsHelper.
        startConvertByJs("你好", 0, 1.0, results.options)
        assertEquals("model not initialized", results.next())
    }

    @Test
    fun b_downloadFailsThenUnpacksTheModel() {
        assertEquals("not downloaded", getDownloadModelStatusInfoByJs())
        // An archive name the server does not hold, so the download ends in a failure state, such
        // as "download failed: HTTP 404".
        setPrivateDownloadServerByJs(server.url, "missing")
        assertFalse(checkAndDownloadModelByJs(false))
        assertTrue(awaitDownload().startsWith("download failed"))

        setResourceJsonByJs("""{"downloadUrl": "${server.url}", "modelName": "$MODEL"}""")
        // The start toast is shown at once because runOnUiThread runs directly when called on the
        // main thread.
        assertFalse(checkAndDownloadModelByJs(true))
        assertEquals("downloading 0%", ShadowToast.getTextOfLatestToast())
        assertEquals("downloaded", awaitDownload())
        // The end toast is posted from the download thread, so the main looper must be idled
        // before it appears.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("downloaded", ShadowToast.getTextOfLatestToast())
        assertTrue(File(modelDir, "model.onnx").isFile)
        // Now true, since the unpacked files are in place.
        assertTrue(checkAndDownloadModelByJs(false))
    }

    @Test
    fun c_englishNeedsItsOwnFiles() {
        modelDir.mkdirs()
        // Placeholder files are enough while English is off; their contents are never read by the
        // readiness check.
        listOf("model.onnx", "voices.bin", "lexicon-zh.txt").forEach { File(modelDir, it).writeText("zh") }
        needSupportEnglishByJs(false)
        assertTrue(checkAndDownloadModelByJs(false))
        needSupportEnglishByJs(true)
        // With English on, the missing lexicon-us-en.txt and dict count, so a new download starts
        // and unpacks them.
        assertFalse(checkAndDownloadModelByJs(false))
        assertEquals("downloaded", awaitDownload())
        assertTrue(File(modelDir, "dict").isDirectory)
    }

    @Test
    fun d_convertSavesTheSpeechAndStopEndsItEarly() {
        setPrivateDownloadServerByJs(server.url, MODEL)
        // Ensures settings, context and model are present whatever the earlier tests left.
        checkAndDownloadModelByJs(false)
        awaitDownload()

        val results = Results()
        startConvertByJs(TEXT, 0, 1.0, results.options)
        // Sent while the first request is still generating; its busy reply arrives before the
        // first one's success.
        startConvertByJs(TEXT, 0, 1.0, results.options)
        assertEquals("Already generating audio, please wait", results.next())
        assertEquals("success", results.next())
        val wav = File(getTTSAudioFileByJs()).readBytes()
        val header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF", String(wav, 0, 4))
        // Offset 24 holds the sample rate and offset 40 the data length, as GeneratedAudio.save
        // writes them.
        assertEquals(22050, header.getInt(24))
        assertTrue(header.getInt(40) > 0)

        startConvertByJs(TEXT, 0, 1.0, results.options)
        // Stopping straight after the start cuts generation short, yet complete still reports
        // success and the file is shorter.
        stopConvertByJs()
        assertEquals("success", results.next())
        val stopped = File(getTTSAudioFileByJs())
        assertTrue(stopped.length() < wav.size)

        val chained = Results()
        startConvertByJs("你好", 0, 1.0, TTSOptionsJSONObject().apply {
            complete = object : UTSCallback() {
                // A request made from inside complete has to be accepted, not refused as busy.
                override fun invoke(vararg args: Any?): Any? = startConvertByJs("你好", 0, 1.0, chained.options)
            }
        })
        assertEquals("success", chained.next())
    }

    /** Collects what complete receives; each wait also lets the one generation task finish. */
    private class Results {
        private val queue = LinkedBlockingQueue<Any?>()
        val options = TTSOptionsJSONObject().apply {
            complete = object : UTSCallback() {
                override fun invoke(vararg args: Any?): Any? = queue.add(args[0])
            }
        }

        fun next(): Any? {
            val result = queue.poll(30, TimeUnit.SECONDS)
            // The pool has one thread, so waiting on an empty task returns only after the running
            // generation task; instance may still be null.
            com.TtsTaskExecutor.instance?.pool?.submit {}?.get()
            return result
        }
    }

    private fun awaitDownload(): String {
        // Gives up after 30 s and returns whatever state then holds.
        val end = System.currentTimeMillis() + 30_000
        while (getDownloadModelStatusInfoByJs().startsWith("downloading") && System.currentTimeMillis() < end) {
            Thread.sleep(20)
        }
        return getDownloadModelStatusInfoByJs()
    }

    companion object {
        const val MODEL = "kokoro-multi-lang-v1_0"
        const val TEXT = "今天天气很好，我们去公园散步吧。The weather is nice today, let us walk in the park."
        /**
         * Lazy, so one server on one port serves every test and is never stopped.
         */
        val server by lazy { ModelServer(File("stubs/models")) }
    }
}
