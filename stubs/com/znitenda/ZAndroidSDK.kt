// Stand-in for an outside ad SDK that no registry serves: starting it does nothing.
package com.znitenda

import android.app.Activity

object ZAndroidSDK {
    fun init(activity: Activity) {
    }
}
