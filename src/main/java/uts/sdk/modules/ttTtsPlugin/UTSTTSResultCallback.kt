/*
 * Adapts the SDK's TtsCallback to TTSOptions by sending each result string to the options'
 * complete function. A null result is first replaced by "no data", and if complete is null the
 * result is dropped.
 */
package uts.sdk.modules.ttTtsPlugin

import com.xt.ddttssdk.api.TtsCallback

open class UTSTTSResultCallback(option: TTSOptions) : TtsCallback {

    var op: TTSOptions = option

    override fun callback(result: String?) {
        val res = result ?: "no data"
        op.complete?.invoke(res)
    }
}
