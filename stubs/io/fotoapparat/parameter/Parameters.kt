// Stand-in for the Fotoapparat camera library (io.fotoapparat): the camera parameters a selector picks
// from, as the stand-in camera device offers them.
package io.fotoapparat.parameter

data class Resolution(val width: Int, val height: Int) {
    val area: Int get() = width * height
}

data class FpsRange(val min: Int, val max: Int)

enum class FocusMode { Fixed, AutoFocus, ContinuousFocusPicture }

enum class ScaleType { CenterCrop, CenterInside }
