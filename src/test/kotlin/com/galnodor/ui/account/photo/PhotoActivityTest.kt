package com.galnodor.ui.account.photo

import android.Manifest.permission.CAMERA
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.galnodor.passageiro.debug.R
import io.fotoapparat.Fotoapparat
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoActivityTest {
    private fun grantCamera() = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(CAMERA)

    private fun cameraOf(activity: PhotoActivity) =
        PhotoActivity::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(activity) as Fotoapparat

    @Test
    fun grantedCameraOpensTheFrontLensSwitchesAndReturnsAnUprightJpeg() {
        grantCamera()
        val activity = Robolectric.buildActivity(PhotoActivity::class.java).setup().get()
        val camera = cameraOf(activity)
        assertTrue(camera.isStarted)
        assertTrue(camera.isFrontLens)

        activity.findViewById<View>(R.id.switchCameraButton).performClick()
        assertFalse(camera.isFrontLens)
        activity.findViewById<View>(R.id.switchCameraButton).performClick()
        assertTrue(camera.isFrontLens)

        activity.findViewById<View>(R.id.takePhotoButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(activity.getString(R.string.sign_up_wait_ellipsis), ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
        val jpeg = shadowOf(activity).resultIntent.getByteArrayExtra("result")!!
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte()), jpeg.copyOf(2))
        val picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        val sensor = camera.lastPicture!!
        assertEquals(sensor.height to sensor.width, picture.width to picture.height)
    }

    @Test
    fun deniedPermissionShowsTheNoticeAndCloses() {
        val activity = Robolectric.buildActivity(PhotoActivity::class.java).setup().get()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(CAMERA), request.requestedPermissions.toList())
        activity.onRequestPermissionsResult(request.requestCode, arrayOf(CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Permissão Negada", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backOnlyShowsItsNotice() {
        grantCamera()
        val controller = Robolectric.buildActivity(PhotoActivity::class.java).setup()
        val activity = controller.get()
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertEquals(activity.getString(R.string.activity_photo_alert_back_press), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        controller.pause().stop()
        assertFalse(cameraOf(activity).isStarted)
    }
}
