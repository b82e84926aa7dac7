/*
 * TtsSDK.startConvert sends its refusal through it and passes it on to TtsHelper.
 */
package com.xt.ddttssdk.api

/** Receives each result of a conversion as text. */
interface TtsCallback {
    fun callback(result: String?)
}
