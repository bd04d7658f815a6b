/*
 * Checks that all given runtime permissions are granted, treating devices below Android M as
 * granted.
 */
package dalvoto.audio.videotoaudio.uitls

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.content.ContextCompat

object PermissionUtil {
    /**
     * PERMISSION_GRANTED is 0 and DENIED is -1, so the sum is 0 only when all are granted; an
     * empty array also gives 0.
     */
    private fun checkPermission(context: Context, permissions: Array<String>): Int {
        var sum = 0
        for (str in permissions) {
            sum += ContextCompat.checkSelfPermission(context, str)
        }
        return sum
    }

    fun checkPermissionAllDevice(context: Context, arr: Array<String>): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkPermission(context, arr) == PackageManager.PERMISSION_GRANTED
    }
}
