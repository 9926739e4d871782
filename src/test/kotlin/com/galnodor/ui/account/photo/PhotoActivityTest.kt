/*
 * These Robolectric tests, using native graphics, drive PhotoActivity. With the camera permission
 * granted it opens the front lens, the switch button toggles lenses, and the take button returns a
 * JPEG in the "result" byte array extra and finishes. The other tests cover a full pause and
 * resume cycle, a refused permission request and the back key. The active lens is read from the
 * preview view's background colour, which is compared with the color each LensPosition exposes.
 */
package com.galnodor.ui.account.photo

import android.Manifest.permission.CAMERA
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import com.galnodor.passageiro.debug.R
import io.fotoapparat.characteristic.LensPosition
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoActivityTest {
    /**
     * This must run before the activity is built, because the denied test shows that setup
     * requests CAMERA whenever it is missing.
     */
    private fun grantCamera() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA)

    /** The stand-in camera's preview shows the colour of the active lens (front red, back blue). */
    private fun lensColour(activity: PhotoActivity) = (activity.findViewById<View>(R.id.cameraView).background as ColorDrawable).color

    @Test
    fun grantedCameraOpensTheFrontLensSwitchesAndReturnsAnUprightJpeg() {
        grantCamera()
        val activity = Robolectric.buildActivity(PhotoActivity::class.java).setup().get()
        assertEquals(LensPosition.Front.color, lensColour(activity))
        // Two clicks bring back the front lens, so the button toggles between the two positions.
        activity.findViewById<View>(R.id.switchCameraButton).performClick()
        assertEquals(LensPosition.Back.color, lensColour(activity))
        activity.findViewById<View>(R.id.switchCameraButton).performClick()
        assertEquals(LensPosition.Front.color, lensColour(activity))

        activity.findViewById<View>(R.id.takePhotoButton).performClick()
        // The main looper is drained after the capture so the toast and the result intent can be
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(activity.getString(R.string.sign_up_wait_ellipsis), ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
        val jpeg = shadowOf(activity).resultIntent.getByteArrayExtra("result")!!
        // The first two bytes must be the JPEG start-of-image marker.
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte()), jpeg.copyOf(2))
        // the front sensor gives 40x30 turned by 270 degrees: upright it is 30x40
        val picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        assertEquals(30 to 40, picture.width to picture.height)
        // The centre of the 30x40 picture is strongly red, the front lens colour, so the picture
        // comes from the lens active when the button was pressed.
        val centre = picture.getPixel(15, 20)
        assertTrue(Color.red(centre) > 200 && Color.blue(centre) < 60)
    }

    @Test
    fun leavingAndComingBackKeepsTheCameraTakingPictures() {
        grantCamera()
        val controller = Robolectric.buildActivity(PhotoActivity::class.java).setup()
        // This runs a whole leave-and-return cycle, and the take button must still produce a
        // result afterwards.
        controller.pause().stop().restart().resume()
        val activity = controller.get()
        activity.findViewById<View>(R.id.takePhotoButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(activity).resultIntent.hasExtra("result"))
    }

    @Test
    fun deniedPermissionShowsTheNoticeAndCloses() {
        val activity = Robolectric.buildActivity(PhotoActivity::class.java).setup().get()
        // Without a grant, setup requests CAMERA, and the test answers that request by hand with
        // the same request code.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(CAMERA), request.requestedPermissions.toList())
        activity.onRequestPermissionsResult(request.requestCode, arrayOf(CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Permissão Negada", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backOnlyShowsItsNotice() {
        grantCamera()
        val activity = Robolectric.buildActivity(PhotoActivity::class.java).setup().get()
        // Both the key down and the key up are sent. The back press only shows its notice, and the
        // activity stays open.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertEquals(activity.getString(R.string.activity_photo_alert_back_press), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
    }
}
