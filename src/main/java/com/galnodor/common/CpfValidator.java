package com.galnodor.common;

/** Checks a Brazilian CPF by its two check digits. */
public final class CpfValidator {

    private CpfValidator() {
    }

    /**
     * Whether the text is a valid CPF: 11 digits (a mask's dots and dash are ignored), not all the
     * same, whose last two digits are the check digits of the first nine.
     */
    public static boolean isValid(String cpf) {
        if (cpf == null) return false;
        String digits = cpf.replaceAll("[.\\-\\s]", "");
        if (!digits.matches("\\d{11}")) return false;
        if (digits.chars().distinct().count() == 1) return false;
        return checkDigit(digits, 9) == digits.charAt(9) - '0'
                && checkDigit(digits, 10) == digits.charAt(10) - '0';
    }

    /** The check digit following the first {@code length} digits. */
    private static int checkDigit(String digits, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += (digits.charAt(i) - '0') * (length + 1 - i);
        }
        int rest = (sum * 10) % 11;
        return rest == 10 ? 0 : rest;
    }
}
