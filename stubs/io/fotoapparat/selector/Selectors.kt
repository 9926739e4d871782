// Stand-in for the Fotoapparat camera library (io.fotoapparat): selectors, functions that pick one of the
// values the camera offers (null when none fits).
package io.fotoapparat.selector

import io.fotoapparat.characteristic.LensPosition
import io.fotoapparat.parameter.FocusMode
import io.fotoapparat.parameter.FpsRange
import io.fotoapparat.parameter.Resolution

typealias LensPositionSelector = Iterable<LensPosition>.() -> LensPosition?
typealias ResolutionSelector = Iterable<Resolution>.() -> Resolution?
typealias FpsRangeSelector = Iterable<FpsRange>.() -> FpsRange?
typealias FocusModeSelector = Iterable<FocusMode>.() -> FocusMode?
typealias QualitySelector = IntRange.() -> Int?
typealias SensorSensitivitySelector = Iterable<Int>.() -> Int?

fun back(): LensPositionSelector = { firstOrNull { it == LensPosition.Back } }
fun front(): LensPositionSelector = { firstOrNull { it == LensPosition.Front } }

fun highestResolution(): ResolutionSelector = { maxByOrNull { it.area } }
fun highestFps(): FpsRangeSelector = { maxWithOrNull(compareBy<FpsRange>({ it.max }, { it.min })) }

fun continuousFocusPicture(): FocusModeSelector = { firstOrNull { it == FocusMode.ContinuousFocusPicture } }
fun autoFocus(): FocusModeSelector = { firstOrNull { it == FocusMode.AutoFocus } }
fun fixed(): FocusModeSelector = { firstOrNull { it == FocusMode.Fixed } }

/** The first selector that picks a value. */
fun <T> firstAvailable(vararg selectors: Iterable<T>.() -> T?): Iterable<T>.() -> T? =
    { selectors.asSequence().mapNotNull { it(this) }.firstOrNull() }

fun manualJpegQuality(quality: Int): QualitySelector = { if (quality in this) quality else null }
fun lowestSensorSensitivity(): SensorSensitivitySelector = { minOrNull() }
