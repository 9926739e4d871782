// Stand-in for the Fotoapparat camera library (io.fotoapparat), a camera device: two lenses (back: sensor
// rotation 90, front: 270), each offering 40x30 and 20x15 pictures. A picture is a plain bitmap of the
// selected picture resolution filled with the lens's colour, carrying the lens's sensor rotation, so the
// caller's own rotation and compression run on it. Taking a picture while stopped gives null.
package io.fotoapparat

import android.content.Context
import android.graphics.Bitmap
import io.fotoapparat.characteristic.LensPosition
import io.fotoapparat.configuration.CameraConfiguration
import io.fotoapparat.exception.camera.CameraException
import io.fotoapparat.log.Logger
import io.fotoapparat.log.logcat
import io.fotoapparat.parameter.FpsRange
import io.fotoapparat.parameter.Resolution
import io.fotoapparat.parameter.ScaleType
import io.fotoapparat.result.BitmapPhoto
import io.fotoapparat.result.PhotoResult
import io.fotoapparat.selector.LensPositionSelector
import io.fotoapparat.selector.back
import io.fotoapparat.view.CameraView

/**
 * The context and scaleType are dropped here, so the preview is never scaled, unlike Fotoapparat,
 * which applies the scale type to the CameraView preview.
 */
class Fotoapparat @JvmOverloads constructor(
    context: Context,
    private val view: CameraView,
    scaleType: ScaleType = ScaleType.CenterCrop,
    private var lensPosition: LensPositionSelector = back(),
    private var cameraConfiguration: CameraConfiguration = CameraConfiguration(),
    private val logger: Logger = logcat(),
    private val cameraErrorCallback: (CameraException) -> Unit = {}
) {
    private var lens: LensPosition? = null
    private val pictureSizes = listOf(Resolution(40, 30), Resolution(20, 15))
    private val fpsRanges = listOf(FpsRange(15, 30), FpsRange(30, 30))
    private val sensitivities = listOf(100, 200, 400)

    fun start() {
        // Lens selection and logging run at once on the calling thread, whereas Fotoapparat opens
        // the camera on its own background thread.
        lens = selectLens() ?: return
        logger.log("start: $lens")
    }

    fun stop() {
        logger.log("stop: $lens")
        lens = null
    }

    fun switchTo(lensPosition: LensPositionSelector, cameraConfiguration: CameraConfiguration) {
        this.lensPosition = lensPosition
        this.cameraConfiguration = cameraConfiguration
        if (lens != null) {
            lens = selectLens() ?: return
            logger.log("switchTo: $lens")
        }
    }

    fun takePicture(): PhotoResult {
        val active = lens ?: return PhotoResult { null }
        val size = cameraConfiguration.pictureResolution(pictureSizes) ?: pictureSizes.first()
        val bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(active.color)
        logger.log("takePicture: $active ${size.width}x${size.height}")
        return PhotoResult { BitmapPhoto(bitmap, active.sensorRotation) }
    }

    private fun selectLens(): LensPosition? {
        val selected = lensPosition(LensPosition.values().asIterable())
        val config = cameraConfiguration
        val parameters = selected?.let {
            listOf(config.previewResolution(pictureSizes), config.pictureResolution(pictureSizes),
                config.previewFpsRange(fpsRanges), config.focusMode(it.focusModes),
                config.jpegQuality(0..100), config.sensorSensitivity(sensitivities))
        }
        if (parameters == null || parameters.contains(null)) {
            cameraErrorCallback(CameraException("Câmera indisponível com esta configuração: $selected $parameters"))
            return null
        }
        view.setBackgroundColor(selected.color)
        logger.log("parameters: $parameters")
        return selected
    }
}
