package com.galnodor.models

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.galnodor.passageiro.debug.R

/**
 * The payment methods, by the objectId of their row: a name and an icon for each. Both
 * `PaymentMethods.Labels.labelFor(id)` and `PaymentMethods.getNameRes(id)` read one table.
 */
class PaymentMethods {

    private class Method(@StringRes val name: Int, @DrawableRes val icon: Int)

    object Labels {
        @JvmStatic
        @StringRes
        fun labelFor(id: String?): Int = getNameRes(id)
    }

    companion object {
        const val CASH = "KKmNHsKvow"
        const val CREDIT_CARD = "VD5cfPDBvE"
        const val PIX = "f42a780b3c"
        const val CARD_MACHINE = "Au76Z7CsIT"
        const val CARD_MACHINE_2 = "QPwr0Un2Qr"
        const val VOUCHER = "qJ6dyVVMcC"

        private val methods: Map<String, Method> = mapOf(
            CASH to Method(R.string.payment_cash, R.drawable.icon_money),
            CREDIT_CARD to Method(R.string.payment_credit_card, R.drawable.icon_visa),
            PIX to Method(R.string.payment_pix, R.drawable.icon_pix),
            CARD_MACHINE to Method(R.string.payment_card_machine, R.drawable.icon_maquina),
            CARD_MACHINE_2 to Method(R.string.payment_card_machine, R.drawable.icon_maquina),
            VOUCHER to Method(R.string.payment_voucher, R.drawable.ic_voucher)
        )

        /** The name of a method; an unknown id gives "Outro". */
        @JvmStatic
        @StringRes
        fun getNameRes(id: String?): Int = methods[id]?.name ?: R.string.payment_other

        /** The icon of a method; an unknown id gives the cash icon. */
        @JvmStatic
        @DrawableRes
        fun getIconRes(id: String?): Int = methods[id]?.icon ?: R.drawable.icon_money
    }
}
