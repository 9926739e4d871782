package com.galnodor.domain

/** Card brands, told by the card number's first digits (its IIN). */
enum class CardBrand {
    VISA,
    MASTERCARD,
    OTHER;

    companion object {
        /**
         * The brand of a card whose number starts with [digits]: 4 is VISA; 51-55 and 2221-2720
         * are MASTERCARD; other digits OTHER; null or no digits give null.
         */
        @JvmStatic
        fun fromFirstDigits(digits: String?): CardBrand? {
            val d = digits?.filter { it.isDigit() } ?: return null
            if (d.isEmpty()) return null
            if (d.startsWith("4")) return VISA
            if (d.length >= 2 && d.substring(0, 2).toInt() in 51..55) return MASTERCARD
            if (d.length >= 4 && d.substring(0, 4).toInt() in 2221..2720) return MASTERCARD
            return OTHER
        }
    }
}
