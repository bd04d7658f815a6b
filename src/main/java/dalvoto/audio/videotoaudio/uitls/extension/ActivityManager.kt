/*
 * Starts an activity of reified type T from an activity, lets the caller's lambda configure the
 * Intent first, then sets the transition animations. When the receiver's static type is
 * AppCompatActivity, Kotlin picks those more specific overloads. The result variants pass
 * requestCode to startActivityForResult, and newIntent only builds the Intent.
 */
package dalvoto.audio.videotoaudio.uitls.extension

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import dalvoto.audio.videotoaudio.R

/**
 * Only this variant slides in and out upward; the others pass enter_from_right as both the enter
 * and the exit animation.
 */
inline fun<reified T> AppCompatActivity.launcherActivity(init: Intent.() -> Unit = {}) {
    val intent = Intent(this, T::class.java)
    intent.init()
    startActivity(intent)
    overridePendingTransition(R.anim.slide_in_up,R.anim.slide_out_up)
}

inline fun<reified T> Activity.launcherActivity(init: Intent.() -> Unit = {}) {
    val intent = Intent(this, T::class.java)
    intent.init()
    startActivity(intent)
    overridePendingTransition(R.anim.enter_from_right,R.anim.enter_from_right)
}

inline fun<reified T> AppCompatActivity.launcherActivityWithResult(requestCode: Int, init: Intent.() -> Unit = {}) {
    val intent = Intent(this, T::class.java)
    intent.init()
    startActivityForResult(intent, requestCode)
    overridePendingTransition(R.anim.enter_from_right,R.anim.enter_from_right)
}

inline fun<reified T> Activity.launcherActivityWithResult(requestCode: Int, init: Intent.() -> Unit = {}) {
    val intent = Intent(this, T::class.java)
    intent.init()
    startActivityForResult(intent, requestCode)
    overridePendingTransition(R.anim.enter_from_right,R.anim.enter_from_right)
}

inline fun <reified  T> newIntent(context: Context): Intent {
    return Intent(context,T::class.java)
}
