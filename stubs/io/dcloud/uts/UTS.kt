// Stand-in for the app host's runtime, which no registry serves: only what this plug-in uses.
package io.dcloud.uts

import android.app.Activity

/** Base of the option objects that the host hands to the plug-in. */
open class UTSObject

/** Base of the option objects built from a page's JSON. */
open class UTSJSONObject

/** A function from a page's script, called with the plug-in's results. */
abstract class UTSCallback {
    abstract fun invoke(vararg args: Any?): Any?
}

object UTSAndroid {
    /** The host's current Activity; the host hands it in. */
    lateinit var activity: Activity

    fun getUniActivity(): Activity = activity
}
