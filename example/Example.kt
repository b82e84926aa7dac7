// The host's part, run by Robolectric: calls the plug-in as a page's script would.
import android.app.Activity
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import modelserver.ModelServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.ttTtsPlugin.*
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        // Serves the files under stubs/models on a free local port, so the download below stays on
        // this machine.
        val server = ModelServer(File("stubs/models"))
        // A Robolectric activity takes the page's place; the model is unpacked into its
        // application's filesDir.
        UTSAndroid.activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        setPrivateDownloadServerByJs(server.url, "kokoro-multi-lang-v1_0")
        needSupportEnglishByJs(true)
        // Prints false when the model must still be fetched, because the call returns before the
        // background download ends.
        println("checkAndDownloadModel: " + checkAndDownloadModelByJs(true))
        var state = getDownloadModelStatusInfoByJs()
        // Polls every 100 ms until the state leaves "downloading N%", ending as "downloaded" or
        // "download failed: ..."; there is no time limit here.
        while (state.startsWith("downloading")) {
            Thread.sleep(100)
            state = getDownloadModelStatusInfoByJs()
        }
        println("model: $state")

        val results = LinkedBlockingQueue<Any?>()
        // Passing -Dtext replaces the sample sentence.
        val text = System.getProperty("text") ?: "你好，欢迎使用离线语音合成。Hello, this is offline text to speech."
        startConvertByJs(text, 0, 1.0, TTSOptionsJSONObject().apply {
            complete = object : UTSCallback() {
                override fun invoke(vararg args: Any?): Any? = results.add(args[0])
            }
        })
        // Waits up to 60 s for complete's first argument; poll gives null if nothing arrives in
        // time.
        println("complete: " + results.poll(60, TimeUnit.SECONDS))
        val file = getTTSAudioFileByJs()
        println("audio file: $file (${File(file).length()} bytes)")
        stopConvertByJs()
        server.stop()
    }
}
