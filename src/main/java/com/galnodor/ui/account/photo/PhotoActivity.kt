/*
 * Runs a full-screen camera that asks for the camera permission, previews through the Fotoapparat
 * library and hands one JPEG photo back to the calling activity. onCreate either starts the camera
 * at once or leaves that to onRequestPermissionsResult. startCamera assigns the shared camera
 * field before wiring the buttons, so no listener runs before it is set. A shutter press flows
 * through takePicture, correctPhotoRotation and compressPhoto, then setResult with the bytes under
 * the "result" extra, then finish. onStop and onRestart stop and restart that same camera.
 */
package com.galnodor.ui.account.photo

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Bundle
import android.util.Log
import android.widget.ImageButton
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.galnodor.R.id as ViewIds
import com.galnodor.common.hasPermissions
import com.galnodor.common.runWithContext
import com.galnodor.passageiro.debug.R
import io.fotoapparat.Fotoapparat
import io.fotoapparat.configuration.CameraConfiguration
import io.fotoapparat.log.logcat
import io.fotoapparat.log.loggers
import io.fotoapparat.parameter.ScaleType
import io.fotoapparat.result.BitmapPhoto
import io.fotoapparat.selector.autoFocus
import io.fotoapparat.selector.back
import io.fotoapparat.selector.continuousFocusPicture
import io.fotoapparat.selector.firstAvailable
import io.fotoapparat.selector.fixed
import io.fotoapparat.selector.front
import io.fotoapparat.selector.highestFps
import io.fotoapparat.selector.highestResolution
import io.fotoapparat.selector.lowestSensorSensitivity
import io.fotoapparat.selector.manualJpegQuality
import io.fotoapparat.view.CameraView
import java.io.ByteArrayOutputStream

class PhotoActivity : AppCompatActivity() {

    /**
     * Assigned only in startCamera; the switch and lifecycle handlers check isInitialized because
     * permission may still be pending or denied.
     */
    private lateinit var camera: Fotoapparat
    /**
     * Starts false because startCamera ends on the front lens; true means the back lens is active.
     */
    private var cameraBackSide: Boolean = false

    /**
     * Shared by the constructor and every switchTo call so both lenses get the same settings.
     * Focus falls back in order: continuous picture focus, then auto, then fixed. Capture uses
     * JPEG quality 90, which is separate from the quality 20 used when the result is re-encoded.
     */
    private val cameraConfiguration: CameraConfiguration = CameraConfiguration(
        previewResolution = highestResolution(),
        pictureResolution = highestResolution(),
        previewFpsRange = highestFps(),
        focusMode = firstAvailable(
            continuousFocusPicture(),
            autoFocus(),
            fixed()
        ),
        jpegQuality = manualJpegQuality(90),
        sensorSensitivity = lowestSensorSensitivity()
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_photo)
        Log.d(TAG, "onCreateView")
        // When permission is already held the camera starts here; otherwise
        // onRequestPermissionsResult starts it after the user answers.
        if (hasPermissions(this, this, PERMISSIONS_REQUIRED)) {
            startCamera()
        } else {
            ActivityCompat.requestPermissions(
                this, PERMISSIONS_REQUIRED, PERMISSIONS_REQUEST_CODE
            )
        }
    }

    private fun startCamera() {
        camera = Fotoapparat(
            context = this,
            view = findViewById<CameraView>(ViewIds.cameraView),
            scaleType = ScaleType.CenterCrop,
            lensPosition = back(),
            logger = loggers(
                logcat()
            ),
            cameraErrorCallback = { error -> error.printStackTrace() },
            cameraConfiguration = cameraConfiguration
        )
        camera.start()
        // Opens with the back lens, then switches to the front one
        camera.switchTo(front(), cameraConfiguration)
        setupClickListeners()
    }

    /**
     * Rotates by the negative of the reported rotationDegrees and returns a photo marked as 0
     * degrees. For example, 90 on a 4000x3000 bitmap yields a 3000x4000 bitmap. Any exception
     * during bitmap creation gives null.
     */
    private fun correctPhotoRotation(photo: BitmapPhoto): BitmapPhoto? {
        return try {
            val matrix = Matrix()
            matrix.postRotate(-(photo.rotationDegrees.toFloat()))
            val portraitBitmap: Bitmap =
                Bitmap.createBitmap(
                    photo.bitmap,
                    0,
                    0,
                    photo.bitmap.width,
                    photo.bitmap.height,
                    matrix,
                    true
                )
            BitmapPhoto(portraitBitmap, 0)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun setupClickListeners() {
        findViewById<ImageButton>(ViewIds.takePhotoButton).setOnClickListener {
            // The caller gets RESULT_OK whether or not a photo was produced. The "result" extra is
            // absent when there is no rotated bitmap, and null when compression throws.
            camera.takePicture().toBitmap().whenAvailable { photo ->
                Toast.makeText(this, getString(R.string.sign_up_wait_ellipsis), Toast.LENGTH_LONG)
                    .show()
                val rotatedPhoto = if (photo != null) {
                    correctPhotoRotation(photo)
                } else {
                    null
                }
                val result = Intent()
                if (rotatedPhoto != null && rotatedPhoto.bitmap != null)
                    result.putExtra("result", compressPhoto(rotatedPhoto.bitmap))

                setResult(RESULT_OK, result)
                finish()
            }
        }
        findViewById<FloatingActionButton>(ViewIds.switchCameraButton).setOnClickListener {
            runWithContext(this) {
                if (::camera.isInitialized) {
                    // Example: with cameraBackSide false the front lens is active, so a tap
                    // switches to back() and sets the flag to true.
                    camera.switchTo(if (cameraBackSide) front() else back(), cameraConfiguration)
                    cameraBackSide = !cameraBackSide
                }
            }
        }
    }

    /**
     * Encodes to JPEG in memory at COMPRESS_QUALITY and returns null if any step throws.
     */
    private fun compressPhoto(bitmap: Bitmap): ByteArray? {
        return try {
            val stream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, COMPRESS_QUALITY, stream)
            val byteArray = stream.toByteArray()
            stream.close()
            byteArray
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Shows a toast and does not call super, so Back does not close the screen. It ends only after
     * a photo is taken or permission is denied.
     */
    override fun onBackPressed() {
        Toast.makeText(
            this,
            getString(R.string.activity_photo_alert_back_press),
            Toast.LENGTH_LONG
        ).show()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        Log.d(TAG, "onRequestPermissionsResult")
        when (requestCode) {
            PERMISSIONS_REQUEST_CODE -> {
                // Only the first entry is checked because PERMISSIONS_REQUIRED holds the camera
                // permission alone. An empty array, as when the request is interrupted, counts as
                // a denial.
                if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startCamera()
                } else {
                    Toast.makeText(this, "Permissão Negada", Toast.LENGTH_LONG).show()
                    this.finish()
                }
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /** Coming back after onStop: the camera stopped there starts again. */
    override fun onRestart() {
        super.onRestart()
        if (::camera.isInitialized) {
            camera.start()
        }
    }

    /**
     * Stops the camera whenever the activity leaves view; onRestart starts it again on return.
     */
    override fun onStop() {
        super.onStop()
        if (::camera.isInitialized) {
            camera.stop()
        }
    }

    companion object {

        private const val TAG = "PhotoFragment"

        private const val PERMISSIONS_REQUEST_CODE = 10

        /**
         * Used only by compressPhoto, on the 0 to 100 scale of Bitmap.compress.
         */
        private const val COMPRESS_QUALITY = 20

        private val PERMISSIONS_REQUIRED = arrayOf(Manifest.permission.CAMERA)
    }
}
