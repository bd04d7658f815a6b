// Stand-in for the outside ad SDK's interstitial, which no registry serves: it shows nothing.
package com.znitenda

import android.app.Activity

object A {
    fun f(activity: Activity) {
    }
}
