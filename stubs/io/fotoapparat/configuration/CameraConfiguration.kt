// Stand-in for the Fotoapparat camera library (io.fotoapparat): the camera settings, as selectors.
package io.fotoapparat.configuration

import io.fotoapparat.selector.FocusModeSelector
import io.fotoapparat.selector.FpsRangeSelector
import io.fotoapparat.selector.QualitySelector
import io.fotoapparat.selector.ResolutionSelector
import io.fotoapparat.selector.SensorSensitivitySelector
import io.fotoapparat.selector.fixed
import io.fotoapparat.selector.highestFps
import io.fotoapparat.selector.highestResolution
import io.fotoapparat.selector.lowestSensorSensitivity
import io.fotoapparat.selector.manualJpegQuality

/**
 * Focus defaults to fixed() here, unlike Fotoapparat, which tries continuous-picture, then auto,
 * then fixed.
 */
data class CameraConfiguration(
    val previewResolution: ResolutionSelector = highestResolution(),
    val pictureResolution: ResolutionSelector = highestResolution(),
    val previewFpsRange: FpsRangeSelector = highestFps(),
    val focusMode: FocusModeSelector = fixed(),
    val jpegQuality: QualitySelector = manualJpegQuality(90),
    val sensorSensitivity: SensorSensitivitySelector = lowestSensorSensitivity()
)
