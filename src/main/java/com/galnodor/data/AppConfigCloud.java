package com.galnodor.data;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import com.galnodor.data.category.Category;
import com.galnodor.domain.resources.TranslationHelper;
import com.parse.ParseObject;

/**
 * The app's settings, loaded from the settings row (class "Configuracoes", objectId "3q3scLBkAd")
 * by {@link #load(ParseObject)} and kept in the SharedPreferences file "config" so they survive a
 * restart. Columns of the settings row:
 * <ul>
 * <li>{@code taxaCancelamentoAtiva} (boolean): a cancellation fee applies → {@link #cancelFeeEnabled};</li>
 * <li>{@code taxaCancelamento} (number): the fee in R$ → {@link #cancelFeeValue};</li>
 * <li>{@code minutosCancelamento} (number): minutes after acceptance before the fee applies
 * (0 = at once) → {@link #cancelFeeMinutes};</li>
 * <li>{@code manterTempoEstimado} (boolean): keep the estimated time shown after the driver
 * arrives → {@link #keepEstimatedTime};</li>
 * <li>{@code ocultarTempoEstimado} (boolean) → {@link #isEstimatedTimeHidden()};</li>
 * <li>{@code ligacaoDesativada} (boolean): calling the driver disabled → {@link #isCallDisabled()};</li>
 * <li>{@code cancelamentoDesativado} (boolean) → {@link #isCancelDisabled()};</li>
 * <li>{@code rastreamento} (boolean): analytics screen tracking → {@link #isTrackingEnabled()};</li>
 * <li>{@code cpfObrigatorio} (boolean): a CPF is needed to request a ride → {@link #requiresCpf()};</li>
 * <li>{@code telefoneSuporte} (string) → {@link #getSupportPhone()};</li>
 * <li>{@code categoriaPadrao} (string, a category key, see {@link Category}) → {@link #getDefaultCategory()}.</li>
 * </ul>
 * A missing column gives false, 0, "" or the generic category.
 */
public class AppConfigCloud {

    public static final String CANCEL_FEE_ENABLED = "taxaCancelamentoAtiva";
    public static final String CANCEL_FEE_VALUE = "taxaCancelamento";
    public static final String CANCEL_FEE_MINUTES = "minutosCancelamento";
    public static final String KEEP_ESTIMATED_TIME = "manterTempoEstimado";
    public static final String HIDE_ESTIMATED_TIME = "ocultarTempoEstimado";
    public static final String CALL_DISABLED = "ligacaoDesativada";
    public static final String CANCEL_DISABLED = "cancelamentoDesativado";
    public static final String TRACKING = "rastreamento";
    public static final String CPF_REQUIRED = "cpfObrigatorio";
    public static final String SUPPORT_PHONE = "telefoneSuporte";
    public static final String DEFAULT_CATEGORY = "categoriaPadrao";

    public boolean cancelFeeEnabled;
    public double cancelFeeValue;
    public int cancelFeeMinutes;
    public boolean keepEstimatedTime;

    private boolean estimatedTimeHidden;
    private boolean callDisabled;
    private boolean cancelDisabled;
    private boolean trackingEnabled;
    private boolean cpfRequired;
    private String supportPhone = "";
    private Category defaultCategory;

    private final Context context;
    private final SharedPreferences prefs;

    public AppConfigCloud(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.prefs = this.context.getSharedPreferences("config", Context.MODE_PRIVATE);
        restore();
    }

    /** Takes the values of the settings row and keeps them. */
    public void load(@Nullable ParseObject settings) {
        if (settings == null) return;
        cancelFeeEnabled = settings.getBoolean(CANCEL_FEE_ENABLED);
        Number fee = settings.getNumber(CANCEL_FEE_VALUE);
        cancelFeeValue = fee != null ? fee.doubleValue() : 0.0;
        Number minutes = settings.getNumber(CANCEL_FEE_MINUTES);
        cancelFeeMinutes = minutes != null ? minutes.intValue() : 0;
        keepEstimatedTime = settings.getBoolean(KEEP_ESTIMATED_TIME);
        estimatedTimeHidden = settings.getBoolean(HIDE_ESTIMATED_TIME);
        callDisabled = settings.getBoolean(CALL_DISABLED);
        cancelDisabled = settings.getBoolean(CANCEL_DISABLED);
        trackingEnabled = settings.getBoolean(TRACKING);
        cpfRequired = settings.getBoolean(CPF_REQUIRED);
        String phone = settings.getString(SUPPORT_PHONE);
        supportPhone = phone != null ? phone : "";
        defaultCategory = Category.fromKey(context, settings.getString(DEFAULT_CATEGORY));
        save();
    }

    private void save() {
        prefs.edit()
                .putBoolean(CANCEL_FEE_ENABLED, cancelFeeEnabled)
                .putFloat(CANCEL_FEE_VALUE, (float) cancelFeeValue)
                .putInt(CANCEL_FEE_MINUTES, cancelFeeMinutes)
                .putBoolean(KEEP_ESTIMATED_TIME, keepEstimatedTime)
                .putBoolean(HIDE_ESTIMATED_TIME, estimatedTimeHidden)
                .putBoolean(CALL_DISABLED, callDisabled)
                .putBoolean(CANCEL_DISABLED, cancelDisabled)
                .putBoolean(TRACKING, trackingEnabled)
                .putBoolean(CPF_REQUIRED, cpfRequired)
                .putString(SUPPORT_PHONE, supportPhone)
                .putString(DEFAULT_CATEGORY, defaultCategory.getKey())
                .apply();
    }

    private void restore() {
        cancelFeeEnabled = prefs.getBoolean(CANCEL_FEE_ENABLED, false);
        cancelFeeValue = prefs.getFloat(CANCEL_FEE_VALUE, 0f);
        cancelFeeMinutes = prefs.getInt(CANCEL_FEE_MINUTES, 0);
        keepEstimatedTime = prefs.getBoolean(KEEP_ESTIMATED_TIME, false);
        estimatedTimeHidden = prefs.getBoolean(HIDE_ESTIMATED_TIME, false);
        callDisabled = prefs.getBoolean(CALL_DISABLED, false);
        cancelDisabled = prefs.getBoolean(CANCEL_DISABLED, false);
        trackingEnabled = prefs.getBoolean(TRACKING, false);
        cpfRequired = prefs.getBoolean(CPF_REQUIRED, false);
        supportPhone = prefs.getString(SUPPORT_PHONE, "");
        defaultCategory = Category.fromKey(context, prefs.getString(DEFAULT_CATEGORY, null));
    }

    /** Forgets the loaded values. */
    public void clear() {
        prefs.edit().clear().apply();
        restore();
    }

    public boolean isCallDisabled() {
        return callDisabled;
    }

    public boolean isCancelDisabled() {
        return cancelDisabled;
    }

    public boolean isEstimatedTimeHidden() {
        return estimatedTimeHidden;
    }

    public boolean isTrackingEnabled() {
        return trackingEnabled;
    }

    public boolean requiresCpf() {
        return cpfRequired;
    }

    public String getSupportPhone() {
        return supportPhone;
    }

    public Category getDefaultCategory() {
        return defaultCategory;
    }

    /** The app's category (the default one), whose icon marks drivers on the map. */
    public Category getCategory() {
        return defaultCategory;
    }

    /** Texts of the default category. */
    public TranslationHelper getTranslationHelper() {
        return new TranslationHelper(context, defaultCategory);
    }
}
