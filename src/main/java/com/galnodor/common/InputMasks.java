package com.galnodor.common;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Input masks for EditTexts: in a pattern, '#' stands for one digit and any other character is
 * written as is (e.g. "###.###.###-##" for a CPF).
 */
public final class InputMasks {

    private InputMasks() {
    }

    /** The digits of a masked text. */
    public static String unmask(String text) {
        return text == null ? "" : text.replaceAll("[^0-9]", "");
    }

    /** The digits laid out in the pattern (as far as there are digits). */
    public static String apply(String digits, String pattern) {
        StringBuilder out = new StringBuilder();
        int d = 0;
        for (int i = 0; i < pattern.length() && d < digits.length(); i++) {
            char p = pattern.charAt(i);
            if (p == '#') {
                out.append(digits.charAt(d++));
            } else {
                out.append(p);
            }
        }
        return out.toString();
    }

    /** A watcher that keeps the EditText's text in the pattern while the user types. */
    public static TextWatcher mask(final EditText editText, final String pattern) {
        return new TextWatcher() {
            private boolean updating;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (updating) return;
                String masked = apply(unmask(s.toString()), pattern);
                if (masked.equals(s.toString())) return;
                updating = true;
                editText.setText(masked);
                editText.setSelection(masked.length());
                updating = false;
            }
        };
    }
}
