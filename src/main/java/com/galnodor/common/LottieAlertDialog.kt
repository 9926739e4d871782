/*
 * Builds a dialog around an inflated layout that holds a Lottie animation view, a title, a
 * description and two image buttons. Each setter looks its view up in whichever layout is current
 * and returns the same instance, so calls can be chained. `create()` attaches the current layout
 * to the builder and makes the window background transparent. Setters and `inflateLayout`
 * therefore need to run before `create()` for their changes to show in the built dialog.
 */
package com.galnodor.common

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.annotation.RawRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatImageView

import com.airbnb.lottie.LottieAnimationView
import com.galnodor.passageiro.debug.R

class LottieAlertDialog(private val context: Context, private val inflater: LayoutInflater) {

    private var builder: AlertDialog.Builder? = AlertDialog.Builder(context)
    private var dialog: AlertDialog? = null
    /**
     * Inflated without a parent view; `create()` later hands it to the builder as the dialog's
     * whole content.
     */
    private var layout: View = inflater.inflate(R.layout.lottie_alert_dialog, null)

    fun create(): AlertDialog? {
        builder?.setView(layout)
        this.dialog = builder?.create()
        // The transparent window background means only the layout's own drawing is visible around
        // its content.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return dialog
    }

    /**
     * Does nothing until `create()` has stored a dialog.
     */
    fun dismiss() {
        this.dialog?.dismiss()
    }

    fun getDescription(): TextView {
        return layout.findViewById(R.id.description)
    }

    fun setAnimation(@RawRes resource: Int): LottieAlertDialog {
        layout.findViewById<LottieAnimationView>(R.id.lottieAnimation).setAnimation(resource)
        return self()
    }

    fun setAnimationResource(@DrawableRes resource: Int): LottieAlertDialog {
        layout.findViewById<LottieAnimationView>(R.id.lottieAnimation).setImageResource(resource)
        return self()
    }

    /**
     * Later setters and `create()` use the new layout; anything set on the previous layout is not
     * carried over.
     */
    fun inflateLayout(@LayoutRes resource: Int): View {
        layout = inflater.inflate(resource, null)
        return layout
    }


    fun setMessage(message: String): LottieAlertDialog {
        layout.findViewById<TextView>(R.id.description)?.text = message
        return self()
    }

    fun setNegativeListener(listener: View.OnClickListener?): LottieAlertDialog {
        // With `?.apply`, the whole block is skipped when the current layout has no `btnNegative`
        // view.
        layout.findViewById<AppCompatImageView>(R.id.btnNegative)?.apply {
            ViewUtils.prepare(this)
            setOnClickListener(listener)
        }

        return self()
    }

    fun setPositiveListener(listener: View.OnClickListener?): LottieAlertDialog {
        layout.findViewById<AppCompatImageView>(R.id.btnPositive)?.apply {
            setOnClickListener(listener)
        }
        return self()
    }

    /**
     * `apply` returns this instance, the same chaining result that `self()` gives.
     */
    fun setTitle(@StringRes textId: Int) = apply {
        layout.findViewById<TextView>(R.id.title)?.setText(textId)
    }

    fun self() = this
}
