// Stand-in for the Fotoapparat camera library (io.fotoapparat): the lenses of the stand-in camera device,
// each with its sensor rotation and the colour its pictures are filled with.
package io.fotoapparat.characteristic

import android.graphics.Color
import io.fotoapparat.parameter.FocusMode

enum class LensPosition(val sensorRotation: Int, val color: Int, val focusModes: List<FocusMode>) {
    Back(90, Color.BLUE, listOf(FocusMode.Fixed, FocusMode.AutoFocus, FocusMode.ContinuousFocusPicture)),
    Front(270, Color.RED, listOf(FocusMode.Fixed))
}
