package com.galnodor.data.category;

import android.content.Context;

import androidx.annotation.ArrayRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galnodor.common.ParseKeys;
import com.galnodor.passageiro.debug.R;

/**
 * A ride category. Every {@code *_multi} string array holds one entry per category, in the order of
 * {@link #INDEX_CAR} .. {@link #INDEX_GENERAL}; a category reads its own entry. The generic entry
 * (index 4) is the one the screens use when no category is known.
 *
 * <p>Category keys, as stored in the session and read from the server:
 * <ul>
 * <li>{@code "carro"} (0): passenger by car;</li>
 * <li>{@code "moto"} (1): passenger by motorcycle;</li>
 * <li>{@code "entrega"} (2): package delivery by motorcycle ({@link PackageCategory});</li>
 * <li>{@code "entrega_carro"} (3): package delivery by car ({@link PackageCategory});</li>
 * <li>{@code "geral"} (4): generic (no known category).</li>
 * </ul>
 * A category row (class "Categoria", the ride's "categoria" pointer) holds its key in the column
 * {@link #ROW_KEY} ("chave"). A service row's key comes from its "tipo" map: "tipo" equal to
 * "MANUAL" or "ENTREGA" means a delivery, and "veiculo" "moto" or "carro" the vehicle.
 */
public class Category {

    public static final int INDEX_CAR = 0;
    public static final int INDEX_MOTORCYCLE = 1;
    public static final int INDEX_PACKAGE = 2;
    public static final int INDEX_PACKAGE_CAR = 3;
    public static final int INDEX_GENERAL = 4;

    public static final String KEY_CAR = "carro";
    public static final String KEY_MOTORCYCLE = "moto";
    public static final String KEY_PACKAGE = "entrega";
    public static final String KEY_PACKAGE_CAR = "entrega_carro";
    public static final String KEY_GENERAL = "geral";

    /** Column of a category row that holds the category key. */
    public static final String ROW_KEY = "chave";

    private final Context context;
    private final String key;
    private final int index;

    protected Category(Context context, String key, int index) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.key = key;
        this.index = index;
    }

    /** The category of a key; an unknown or empty key gives the generic category. */
    @NonNull
    public static Category fromKey(Context context, @Nullable String key) {
        String k = key == null ? "" : key.trim().toLowerCase(java.util.Locale.ROOT);
        switch (k) {
            case KEY_CAR:
                return new Category(context, KEY_CAR, INDEX_CAR);
            case KEY_MOTORCYCLE:
                return new Category(context, KEY_MOTORCYCLE, INDEX_MOTORCYCLE);
            case KEY_PACKAGE:
                return new PackageCategory(context, KEY_PACKAGE, INDEX_PACKAGE);
            case KEY_PACKAGE_CAR:
                return new PackageCategory(context, KEY_PACKAGE_CAR, INDEX_PACKAGE_CAR);
            default:
                return new Category(context, KEY_GENERAL, INDEX_GENERAL);
        }
    }

    /**
     * The key for a service type and vehicle (a service row's "tipo" map, or a Service's
     * type/vehicle).
     */
    @NonNull
    public static String keyFor(@Nullable String type, @Nullable String vehicle) {
        String t = type == null ? "" : type.trim().toUpperCase(java.util.Locale.ROOT);
        String v = vehicle == null ? "" : vehicle.trim().toLowerCase(java.util.Locale.ROOT);
        boolean delivery = t.equals(ParseKeys.SERVICE_TYPE_MANUAL) || t.equals("ENTREGA");
        boolean moto = v.startsWith("moto");
        boolean car = v.startsWith("carro") || v.equals("car");
        if (delivery) {
            return car ? KEY_PACKAGE_CAR : KEY_PACKAGE;
        }
        if (moto) return KEY_MOTORCYCLE;
        if (car) return KEY_CAR;
        return KEY_GENERAL;
    }

    public String getKey() {
        return key;
    }

    /** Position of this category's entry in the {@code *_multi} arrays. */
    public int getIndex() {
        return index;
    }

    public Context getContext() {
        return context;
    }

    /** This category's entry of a per-category string array (entry 0 if the array is shorter). */
    public String getName(@ArrayRes int arrayRes) {
        String[] entries = context.getResources().getStringArray(arrayRes);
        if (entries.length == 0) return "";
        return index < entries.length ? entries[index] : entries[0];
    }

    /** Small icon of the category's notifications. */
    @DrawableRes
    public int getSmallIcon() {
        return R.drawable.ic_notification;
    }

    /** Map icon of the category's vehicle. */
    @DrawableRes
    public int getIconRes() {
        return (index == INDEX_MOTORCYCLE || index == INDEX_PACKAGE) ? R.drawable.mark_moto : R.drawable.car_race;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Category && ((Category) o).key.equals(key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }
}
