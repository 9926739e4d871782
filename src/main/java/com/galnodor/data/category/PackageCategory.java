package com.galnodor.data.category;

import android.content.Context;

/** A package-delivery category: its texts speak of a package instead of a passenger. */
public class PackageCategory extends Category {

    PackageCategory(Context context, String key, int index) {
        super(context, key, index);
    }
}
