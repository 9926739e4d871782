package com.galnodor.domain.resources;

import android.content.Context;

import androidx.annotation.ArrayRes;
import androidx.annotation.DrawableRes;

import com.galnodor.data.category.Category;

/**
 * Texts and icon for one category: {@link #getText(int)} picks the category's entry of a
 * per-category ({@code *_multi}) string array.
 */
public class TranslationHelper {

    private final Category category;

    public TranslationHelper(Context context, Category category) {
        this.category = category != null ? category : Category.fromKey(context, null);
    }

    public Category getCategory() {
        return category;
    }

    public String getText(@ArrayRes int arrayRes) {
        return category.getName(arrayRes);
    }

    @DrawableRes
    public int getIcon() {
        return category.getSmallIcon();
    }
}
