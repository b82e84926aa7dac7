/*
 * Holds the optional complete function that receives a conversion's result, as a UTS object the
 * plugin can pass around.
 */
package uts.sdk.modules.ttTtsPlugin

import io.dcloud.uts.UTSObject

open class TTSOptions(
    open var complete: ((result: Any) -> Unit)? = null
) : UTSObject()
