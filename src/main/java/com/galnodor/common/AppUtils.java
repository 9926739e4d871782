package com.galnodor.common;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.galnodor.MobAppsApplication;
import com.galnodor.data.category.Category;
import com.galnodor.domain.resources.TranslationHelper;
import com.galnodor.models.Service;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Small helpers of the screens: categories and their texts, connectivity, messages, phone calls,
 * route points, colours, and clearing the ride or the session.
 */
public final class AppUtils {

    private static final String RANDOM_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private AppUtils() {
    }

    //region Categories and texts

    /** The category a category row (class "Categoria") names through its key column "chave". */
    public static Category toCategory(@Nullable ParseObject categoryRow) {
        String key = categoryRow != null ? categoryRow.getString(Category.ROW_KEY) : null;
        return Category.fromKey(MobAppsApplication.getInstance(), key);
    }

    /** The category key of a service row, from its "tipo" map ("tipo" and "veiculo"). */
    @NonNull
    public static String toCategoryKey(@Nullable ParseObject service) {
        if (service == null) return Category.KEY_GENERAL;
        Object type = service.get("tipo");
        if (type instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) type;
            Object t = map.get("tipo");
            Object v = map.get("veiculo");
            return Category.keyFor(t != null ? t.toString() : null, v != null ? v.toString() : null);
        }
        return Category.KEY_GENERAL;
    }

    public static Category loadCategory(Context context, String key) {
        return Category.fromKey(context, key);
    }

    /** The texts of a category (the generic category when null). */
    public static TranslationHelper textsFor(Context context, @Nullable Category category) {
        return new TranslationHelper(context, category);
    }

    /** The texts of a service's category (from its type and vehicle). */
    public static TranslationHelper createResourceHelper(Context context, @Nullable Service service) {
        String key = service != null ? Category.keyFor(service.getType(), service.getVehicle()) : null;
        return new TranslationHelper(context, Category.fromKey(context, key));
    }
    //endregion

    //region Connectivity and messages
    @SuppressWarnings("deprecation")
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isConnected(Context context) {
        return isOnline(context);
    }

    /** A Snackbar with the message on the activity's content view, in the given colours. */
    public static void showMessage(Activity activity, String message, @ColorInt int backgroundColor, @ColorInt int textColor) {
        View root = activity.findViewById(android.R.id.content);
        if (root == null) return;
        Snackbar snackbar = Snackbar.make(root, message, Snackbar.LENGTH_LONG);
        snackbar.setBackgroundTint(backgroundColor);
        snackbar.setTextColor(textColor);
        snackbar.show();
    }

    public static void showSnackbar(Activity activity, String message, @ColorInt int backgroundColor, @ColorInt int textColor) {
        showMessage(activity, message, backgroundColor, textColor);
    }

    /** A dialog with a title, a message and an OK button. */
    public static void showAlert(Context context, String title, String message) {
        if (context instanceof Activity && ((Activity) context).isFinishing()) return;
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                .show();
    }
    //endregion

    /**
     * Calls the number when the CALL_PHONE permission is granted; otherwise asks for it with the
     * request code (the activity calls again from onRequestPermissionsResult).
     */
    public static void callPhone(Activity activity, String phone, int requestCode) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED) {
            Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + (phone == null ? "" : phone.trim())));
            activity.startActivity(call);
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, requestCode);
        }
    }

    /**
     * Route points of the fare estimate: each entry is a map with "lat"/"lng" (or
     * "latitude"/"longitude"), a [lat, lng] list, or a ParseGeoPoint. Other entries are skipped.
     */
    public static List<LatLng> parsePolylinePoints(@Nullable List<?> points) {
        List<LatLng> result = new ArrayList<>();
        if (points == null) return result;
        for (Object point : points) {
            LatLng latLng = null;
            if (point instanceof Map) {
                Map<?, ?> map = (Map<?, ?>) point;
                Double lat = number(map.containsKey("lat") ? map.get("lat") : map.get("latitude"));
                Double lng = number(map.containsKey("lng") ? map.get("lng") : map.get("longitude"));
                if (lat != null && lng != null) latLng = new LatLng(lat, lng);
            } else if (point instanceof List && ((List<?>) point).size() >= 2) {
                Double lat = number(((List<?>) point).get(0));
                Double lng = number(((List<?>) point).get(1));
                if (lat != null && lng != null) latLng = new LatLng(lat, lng);
            } else if (point instanceof ParseGeoPoint) {
                latLng = new LatLng(((ParseGeoPoint) point).getLatitude(), ((ParseGeoPoint) point).getLongitude());
            } else if (point instanceof LatLng) {
                latLng = (LatLng) point;
            }
            if (latLng != null) result.add(latLng);
        }
        return result;
    }

    @Nullable
    private static Double number(@Nullable Object value) {
        if (value instanceof Number) return ((Number) value).doubleValue();
        if (value != null) {
            try {
                return Double.parseDouble(value.toString());
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }

    /** The colour with the given opacity (0 transparent .. 1 opaque). */
    @ColorInt
    public static int fadeColor(@ColorInt int color, float alpha) {
        int a = Math.round(Math.max(0f, Math.min(1f, alpha)) * 255);
        return Color.argb(a, Color.red(color), Color.green(color), Color.blue(color));
    }

    /** Forgets the current ride in the session. */
    public static void clearRace(Context context) {
        app(context).getSession().clearRide();
    }

    /** Signs the user out and forgets the session and the config. */
    public static void clearSession(Context context) {
        app(context).clearSession();
    }

    /** A random string of letters and digits. */
    public static String randomString(int length) {
        StringBuilder sb = new StringBuilder(Math.max(length, 0));
        for (int i = 0; i < length; i++) {
            sb.append(RANDOM_CHARS.charAt(RANDOM.nextInt(RANDOM_CHARS.length())));
        }
        return sb.toString();
    }

    private static MobAppsApplication app(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (applicationContext instanceof MobAppsApplication) return (MobAppsApplication) applicationContext;
        return MobAppsApplication.getInstance();
    }
}
