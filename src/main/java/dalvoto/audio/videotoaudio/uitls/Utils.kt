package dalvoto.audio.videotoaudio.uitls

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

import java.io.File

object Utils {
    /**
     * Opens this app's page in the store app, or on the store's web site where no store app is
     * installed.
     */
    fun rateApp(activity: Activity) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${activity.packageName}")))
        } catch (e: ActivityNotFoundException) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=${activity.packageName}")))
        }
    }

    /**
     * True when the folder already holds an output named name, whatever its type: outputs are
     * written as "<folder>/<name>.<type>".
     */
    fun checkNameExist(name: String, folder: String): Boolean {
        return File(folder).listFiles()?.any { it.isFile && it.nameWithoutExtension == name } ?: false
    }
}
