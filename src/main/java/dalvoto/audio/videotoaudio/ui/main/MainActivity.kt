/*
 * Home screen whose video, audio-edit and collection buttons need external-storage read and write
 * permissions. onCreate sets the layout and checks the permissions. When they are missing on API
 * 23 or newer, it requests them. Otherwise it creates the app folder. It then wires the buttons
 * and initializes the SDK. Each feature button checks the permissions again when clicked. If they
 * are missing, it requests them again; if they are held, it opens its screen. The rate button
 * needs no permission.
 */
package dalvoto.audio.videotoaudio.ui.main

import android.Manifest
import android.os.Build
import android.os.Bundle
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.znitenda.ZAndroidSDK

import dalvoto.audio.videotoaudio.R
import dalvoto.audio.videotoaudio.ui.audio.AudioActivity
import dalvoto.audio.videotoaudio.ui.collection.CollectionActivity
import dalvoto.audio.videotoaudio.ui.video.VideoActivity
import dalvoto.audio.videotoaudio.uitls.FileUtils
import dalvoto.audio.videotoaudio.uitls.PermissionUtil
import dalvoto.audio.videotoaudio.uitls.Utils
import dalvoto.audio.videotoaudio.uitls.extension.launcherActivity

class MainActivity : AppCompatActivity() {
    companion object {
        /**
         * Public. onCreate and each feature button check this same set.
         */
        val PERMISSION_EXTERNAL_STORAGE = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE

        )
        /**
         * Every permission request from this screen uses this code.
         */
        private const val PERMISSION_REQUEST_CODE = 100
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        if (!PermissionUtil.checkPermissionAllDevice(baseContext, PERMISSION_EXTERNAL_STORAGE)) {
            // requestPermissions exists only from API 23 (M). On older devices the folder is
            // created at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                this.requestPermissions(
                    PERMISSION_EXTERNAL_STORAGE,
                    PERMISSION_REQUEST_CODE
                )
            } else {
                FileUtils.createFolder()
            }
        } else {
            FileUtils.createFolder()
        }
        // The buttons are wired even while a request is pending, because each one checks the
        // permissions again when clicked.
        initView()
        ZAndroidSDK.init(this)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun initView() {
        findViewById<ImageView>(R.id.iv_video_to_audio).setOnClickListener {
            // Below API 23, a click with the permissions missing does nothing.
            if (!PermissionUtil.checkPermissionAllDevice(baseContext, PERMISSION_EXTERNAL_STORAGE)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(
                        PERMISSION_EXTERNAL_STORAGE,
                        PERMISSION_REQUEST_CODE
                    )
                }
            } else {
                launcherActivity<VideoActivity>()
            }
        }
        findViewById<ImageView>(R.id.iv_audio_edit).setOnClickListener {
            if (!PermissionUtil.checkPermissionAllDevice(baseContext, PERMISSION_EXTERNAL_STORAGE)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(
                        PERMISSION_EXTERNAL_STORAGE,
                        PERMISSION_REQUEST_CODE
                    )
                }
            } else {
                launcherActivity<AudioActivity>()
            }
        }
        findViewById<ImageView>(R.id.iv_collection).setOnClickListener {
            if (!PermissionUtil.checkPermissionAllDevice(baseContext, PERMISSION_EXTERNAL_STORAGE)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(
                        PERMISSION_EXTERNAL_STORAGE,
                        PERMISSION_REQUEST_CODE
                    )
                }
            } else {
                launcherActivity<CollectionActivity>()
            }
        }
        // Opens rating through Utils, with no permission check.
        findViewById<ImageView>(R.id.iv_rate).setOnClickListener {
            Utils.rateApp(this)
        }
    }
}
