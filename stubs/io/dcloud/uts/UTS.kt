// Stand-in for the app host's runtime, which no registry serves: only what this plug-in uses.
package io.dcloud.uts

import android.app.Activity

open class UTSObject

open class UTSJSONObject

/** A function from a page's script, called with the plug-in's results. */
abstract class UTSCallback {
    abstract fun invoke(vararg args: Any?): Any?
}

object UTSAndroid {
    /**
     * The caller must set this here, while the real runtime supplies its own activity.
     */
    lateinit var activity: Activity

    fun getUniActivity(): Activity = activity
}
