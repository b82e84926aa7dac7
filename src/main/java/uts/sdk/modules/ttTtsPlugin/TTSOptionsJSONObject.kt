/*
 * Carries the JS-side complete callback in a UTSJSONObject, which startConvertByJs adapts into
 * TTSOptions.
 */
package uts.sdk.modules.ttTtsPlugin

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class TTSOptionsJSONObject() : UTSJSONObject() {

    open var complete: UTSCallback? = null
}
