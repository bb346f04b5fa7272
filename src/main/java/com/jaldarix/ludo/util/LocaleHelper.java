/*
 * Stores the chosen Locale as a JSON object in private SharedPreferences and builds Contexts whose
 * resources use it. wrapContext reads the stored locale, or the current default when none is
 * stored, and hands it to applyLocale. applyLocale saves it again, makes it the process default,
 * broadcasts a LANG_CHANGED intent and returns a context configured for it. getSupportedLanguages
 * orders language codes with the current default first.
 */
package com.jaldarix.ludo.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.jaldarix.ludo.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LocaleHelper {

    /**
     * Re-saves what it just read, so a first call with nothing stored persists the current default
     * locale.
     */
    public static Context wrapContext(Context context) {
        Locale locale = getSavedLocale(context);
        return applyLocale(context, locale);
    }

    /**
     * Besides returning the new context, this changes the stored choice and the process-wide
     * default locale.
     */
    public static Context applyLocale(Context context, Locale locale) {
        saveLocale(context, locale);
        return applyConfiguration(context, locale);
    }

    /**
     * Falls back to Locale.getDefault() when nothing is stored or the JSON is malformed. Inside
     * the object, a missing language becomes English's code, and a missing country or variant
     * becomes empty. Example: {"language":"hi","variant":"Latn"} yields language hi, an empty
     * country and variant Latn.
     */
    public static Locale getSavedLocale(Context context) {
        String localeJson = loadLocaleJson(context);

        Locale locale = Locale.getDefault();
        if (localeJson != null && !localeJson.isEmpty()) {
            try {
                JSONObject json = new JSONObject(localeJson);
                String language = json.optString("language", Locale.ENGLISH.getLanguage());
                String country = json.optString("country", "");
                String variant = json.optString("variant", "");

                locale = new Locale(language, country, variant);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return locale;
    }

    /**
     * Any exception while building or writing the JSON is printed and swallowed, so on failure the
     * previously stored value stays.
     */
    private static void saveLocale(Context context, Locale locale) {
        try {
            JSONObject json = new JSONObject();
            json.put("language", locale.getLanguage());
            json.put("country", locale.getCountry());
            json.put("variant", locale.getVariant());

            persistLocaleJson(context, json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static Context applyConfiguration(Context context, Locale locale) {
        // Process-wide, so Locale.getDefault() in getSupportedLanguages and elsewhere returns this
        // locale afterwards.
        Locale.setDefault(locale);

        Resources resources = context.getResources();
        // A copy of the current configuration, so only the locale differs from the resources the
        // context already had.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);

        // The passed-in context is left as it was; only the returned context carries the new
        // locale.
        Context configContext = context.createConfigurationContext(configuration);

        try {
            // Any exception from sending is ignored, so the configured context is still returned.
            configContext.sendBroadcast(new Intent("LANG_CHANGED"));
        } catch (Exception e) {
        }

        return configContext;
    }

    private static void persistLocaleJson(Context context, String json) {
        // apply() writes to disk in the background, but the new value is visible to loadLocaleJson
        // straight away.
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.locale_preference_file), Context.MODE_PRIVATE);
        prefs.edit()
                .putString(context.getString(R.string.preferences_SelectedLocale), json)
                .apply();
    }

    public static String loadLocaleJson(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.locale_preference_file), Context.MODE_PRIVATE);
        return prefs.getString(context.getString(R.string.preferences_SelectedLocale), null); // return null if no value is found
    }

    /**
     * Builds a fresh list in a fixed order without duplicates: the current default language first,
     * then each listed code not already present. With default de, it starts de, ar, bn and the
     * later de is skipped. If the saved locale is hi with variant Latn, compared
     * case-insensitively, the default is not put first, so hi sits in its listed place.
     */
    public static List<String> getSupportedLanguages(Context context) {
        List<String> supportedLanguages = new ArrayList<>();

        Locale savedLocale = getSavedLocale(context);
        Locale hiLatn = new Locale("hi", "", "");
        if (!(savedLocale.getLanguage().equalsIgnoreCase(hiLatn.getLanguage()) && savedLocale.getVariant().equalsIgnoreCase("Latn"))) {
            Locale defaultLocale = Locale.getDefault();
            supportedLanguages.add(defaultLocale.getLanguage());
        }

        Locale ar = new Locale("ar", "", "");
        if (!supportedLanguages.contains(ar.getLanguage())) {
            supportedLanguages.add(ar.getLanguage());
        }

        Locale bn = new Locale("bn", "", "");
        if (!supportedLanguages.contains(bn.getLanguage())) {
            supportedLanguages.add(bn.getLanguage());
        }

        Locale de = new Locale("de", "", "");
        if (!supportedLanguages.contains(de.getLanguage())) {
            supportedLanguages.add(de.getLanguage());
        }

        Locale en = new Locale("en", "", "");
        if (!supportedLanguages.contains(en.getLanguage())) {
            supportedLanguages.add(en.getLanguage());
        }

        Locale fr = new Locale("fr", "", "");
        if (!supportedLanguages.contains(fr.getLanguage())) {
            supportedLanguages.add(fr.getLanguage());
        }

        Locale gu = new Locale("gu", "", "");
        if (!supportedLanguages.contains(gu.getLanguage())) {
            supportedLanguages.add(gu.getLanguage());
        }

        Locale hi = new Locale("hi", "", "");
        if (!supportedLanguages.contains(hi.getLanguage())) {
            supportedLanguages.add(hi.getLanguage());
        }

        Locale in = new Locale("in", "", "");
        if (!supportedLanguages.contains(in.getLanguage())) {
            supportedLanguages.add(in.getLanguage());
        }

        Locale ja = new Locale("ja", "", "");
        if (!supportedLanguages.contains(ja.getLanguage())) {
            supportedLanguages.add(ja.getLanguage());
        }

        Locale kn = new Locale("kn", "", "");
        if (!supportedLanguages.contains(kn.getLanguage())) {
            supportedLanguages.add(kn.getLanguage());
        }

        Locale ko = new Locale("ko", "", "");
        if (!supportedLanguages.contains(ko.getLanguage())) {
            supportedLanguages.add(ko.getLanguage());
        }

        Locale ml = new Locale("ml", "", "");
        if (!supportedLanguages.contains(ml.getLanguage())) {
            supportedLanguages.add(ml.getLanguage());
        }

        Locale mr = new Locale("mr", "", "");
        if (!supportedLanguages.contains(mr.getLanguage())) {
            supportedLanguages.add(mr.getLanguage());
        }

        Locale nl = new Locale("nl", "", "");
        if (!supportedLanguages.contains(nl.getLanguage())) {
            supportedLanguages.add(nl.getLanguage());
        }

        Locale pt = new Locale("pt", "", "");
        if (!supportedLanguages.contains(pt.getLanguage())) {
            supportedLanguages.add(pt.getLanguage());
        }

        Locale ru = new Locale("ru", "", "");
        if (!supportedLanguages.contains(ru.getLanguage())) {
            supportedLanguages.add(ru.getLanguage());
        }

        Locale ta = new Locale("ta", "", "");
        if (!supportedLanguages.contains(ta.getLanguage())) {
            supportedLanguages.add(ta.getLanguage());
        }

        Locale te = new Locale("te", "", "");
        if (!supportedLanguages.contains(te.getLanguage())) {
            supportedLanguages.add(te.getLanguage());
        }

        Locale ur = new Locale("ur", "", "");
        if (!supportedLanguages.contains(ur.getLanguage())) {
            supportedLanguages.add(ur.getLanguage());
        }

        Locale zh = new Locale("zh", "", "");
        if (!supportedLanguages.contains(zh.getLanguage())) {
            supportedLanguages.add(zh.getLanguage());
        }

        // A new ArrayList each call, so callers may change it freely.
        return supportedLanguages;
    }
}
