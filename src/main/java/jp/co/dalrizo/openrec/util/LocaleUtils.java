/*
 * Lets the app override its display language with one of four locales and later return to the
 * locale in force before the override. saveLocale stores the chosen type and, on the first choice
 * only, the previous locale. getLocale(Context, Configuration) turns the stored type back into a
 * Locale for refreshLocale. backLocale restores the saved default and clears all four preference
 * keys. Each path applies its result by setting the JVM default locale and updating the resources
 * configuration in place.
 */
package jp.co.dalrizo.openrec.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.Locale;

import jp.co.dalrizo.openrec.R;

public class LocaleUtils {

	// 言語の指定用
	public static final int TYPE_UNKNOWN = -1;
	/**
	 * Each type is an index into LOCALES, so the two orders must match.
	 */
	private static final int TYPE_JA = 0;
	private static final int TYPE_EN = 1;
	private static final int TYPE_ZH_HANT = 2;
	private static final int TYPE_KO = 3;
	// 設定された言語をSharedPreferencesに保持
	private static final String PREF_LOCALE_KEY = "openrec_locale";
	// デフォルト言語の保持
	private static final String PREF_DEFAULT_LANGUAGE_KEY = "openrec_default_language";
	private static final String PREF_DEFAULT_COUNTRY_KEY = "openrec_default_country";
	private static final String PREF_DEFAULT_VARIANT_KEY = "openrec_default_variant";

	/**
	 * JAPAN, TRADITIONAL_CHINESE and KOREA carry a country; ENGLISH has a language only.
	 */
	private static final Locale[] LOCALES = new Locale[] {
		Locale.JAPAN,			// 日本主要言語
		Locale.ENGLISH,			// 英語
		Locale.TRADITIONAL_CHINESE,	// 台湾主要言語
		Locale.KOREA,			// 韓国主要言語
	};

	/**
	 * 言語を設定する
	 * @param context
	 * @param bundle
	 */
	public static void saveLocale(Context context, Bundle bundle) {
		// Any value outside 0..3 goes to the default branch, which drops the stored choice and
		// saved default without touching the configuration.
		int localeType = bundle.getInt("language", TYPE_UNKNOWN);
		Context appContext = context.getApplicationContext();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
		SharedPreferences.Editor editor = pref.edit();

		editor.putInt(PREF_LOCALE_KEY, localeType);	// ローカライズの種類

		Resources resources = context.getResources();
		Configuration configuration = resources.getConfiguration();
		String language = configuration.locale.getLanguage();
		String country = configuration.locale.getCountry();
		String variant = configuration.locale.getVariant();
		Locale locale = null;

		switch (localeType) {
		case TYPE_JA:
		case TYPE_EN:
		case TYPE_KO:
		{
			Locale tmpLocale = LocaleUtils.LOCALES[localeType];
			// When the current language already matches, the full current locale, country and
			// variant included, is kept. For example, en_GB stays en_GB for TYPE_EN, while fr_FR
			// becomes plain en.
			locale = tmpLocale.getLanguage().equals(language) ? getLocale(language, country, variant) : tmpLocale;
			break;
		}
		case TYPE_ZH_HANT:
		{
			// 言語はZH、国はTW
			Locale tmpLocale = LocaleUtils.LOCALES[localeType];
			// Both language and country must match: zh_CN becomes zh_TW, while zh_TW keeps any
			// variant it has.
			locale = tmpLocale.getLanguage().equals(language)
					? tmpLocale.getCountry().equals(country)
							? getLocale(language, country, variant)
							: tmpLocale
					: tmpLocale;
			break;
		}
		default:
			// 未定義の場合はデフォルトの言語に戻す
			editor.remove(PREF_LOCALE_KEY);
			editor.remove(PREF_DEFAULT_LANGUAGE_KEY);
			editor.remove(PREF_DEFAULT_COUNTRY_KEY);
			editor.remove(PREF_DEFAULT_VARIANT_KEY);
			editor.apply();

			return;
		}

		// contains reads the stored values, not the pending putInt above, so this tests whether an
		// earlier choice was saved.
		if (pref.contains(PREF_LOCALE_KEY)) {
			// A choice is already in force, so the configuration holds it: the default saved with
			// that first choice stays for backLocale.
		} else if (!TextUtils.isEmpty(language)) {
			// Country is saved only with a language, and variant only with a country. For example,
			// ja_JP stores ja and JP and removes any old variant.
			editor.putString(PREF_DEFAULT_LANGUAGE_KEY, language);	// SharedPeferences用（ローカライズしないロケールの保持）
			if (!TextUtils.isEmpty(country)) {
				editor.putString(PREF_DEFAULT_COUNTRY_KEY, country);
				if (!TextUtils.isEmpty(variant)) {
					editor.putString(PREF_DEFAULT_VARIANT_KEY, variant);
				} else {
					// PREFに残っていると間違ったロケールが生成される可能性があるのでいったんクリア
					editor.remove(PREF_DEFAULT_VARIANT_KEY);
				}
			} else {
				// PREFに残っていると間違ったロケールが生成される可能性があるのでいったんクリア
				editor.remove(PREF_DEFAULT_COUNTRY_KEY);
				editor.remove(PREF_DEFAULT_VARIANT_KEY);
			}
		} else {
			// PREFに残っていると間違ったロケールが生成される可能性があるのでいったんクリア
			editor.remove(PREF_DEFAULT_LANGUAGE_KEY);
			editor.remove(PREF_DEFAULT_COUNTRY_KEY);
			editor.remove(PREF_DEFAULT_VARIANT_KEY);
		}

		editor.apply();

		// setDefault changes the locale used by default-locale formatting, and updateConfiguration
		// makes resource lookups use the new locale.
		if (locale != null) {
			Locale.setDefault(locale);
			configuration.locale = locale;
			resources.updateConfiguration(configuration, null);
		}
	}

	/**
	 * Localeを再設定する
	 * @param context
	 */
	public static void refreshLocale(Context context) {
		Resources resources = context.getResources();
		Configuration configuration = resources.getConfiguration();
		Locale locale = getLocale(context, configuration);
		// Updates only when the stored choice yields a locale that differs from the current one.
		// With no stored choice, getLocale returns null and nothing changes.
		if (locale != null && locale.equals(configuration.locale) == false) {
			Locale.setDefault(locale);
			configuration.locale = locale;
			resources.updateConfiguration(configuration, null);
		}
	}

	/**
	 * 設定された言語のLocaleを取得する
	 * @param context
	 * @param configuration
	 * @return
	 */
	private static Locale getLocale(Context context, Configuration configuration) {
		// Repeats the selection rules of saveLocale but only reads preferences, so refreshLocale
		// can call it any number of times.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		int localeType = pref.getInt(PREF_LOCALE_KEY, TYPE_UNKNOWN);
		String language = configuration.locale.getLanguage();
		String country = configuration.locale.getCountry();
		String variant = configuration.locale.getVariant();
		Locale locale = null;
		switch (localeType) {
		case TYPE_JA:
			// 言語はJA
		case TYPE_EN:
			// 言語はEN
		case TYPE_KO:
			// 言語はKO
		{
			Locale tmpLocale = LocaleUtils.LOCALES[localeType];
			if (tmpLocale.getLanguage().equals(language)) {
				locale = getLocale(language, country, variant);
			} else {
				locale = tmpLocale;
			}
			break;
		}
		case TYPE_ZH_HANT:
		{
			// 言語はZH、国はTW
			Locale tmpLocale = LocaleUtils.LOCALES[localeType];
			locale = tmpLocale.getLanguage().equals(language)
					? tmpLocale.getCountry().equals(country)
							? getLocale(language, country, variant)
							: tmpLocale
					: tmpLocale;
			break;
		}
		default:
			break;
		}
		return locale;
	}

	/**
	 * 言語設定を戻す
	 */
	public static void backLocale(Context context) {
		Context appContext = context.getApplicationContext();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
		SharedPreferences.Editor editor = pref.edit();
		// The defaults are read before the keys are removed, because the removal makes them
		// unreadable from pref.
		String language = pref.getString(PREF_DEFAULT_LANGUAGE_KEY, null);
		String country = pref.getString(PREF_DEFAULT_COUNTRY_KEY, null);
		String variant = pref.getString(PREF_DEFAULT_VARIANT_KEY, null);

		editor.remove(PREF_LOCALE_KEY);
		editor.remove(PREF_DEFAULT_LANGUAGE_KEY);
		editor.remove(PREF_DEFAULT_COUNTRY_KEY);
		editor.remove(PREF_DEFAULT_VARIANT_KEY);
		editor.apply();

		// With no saved language, getLocale returns null and the configuration is left as is.
		Locale locale = getLocale(language, country, variant);

		if (locale != null) {
			Resources resources = context.getResources();
			Configuration configuration = resources.getConfiguration();
			Locale.setDefault(locale);
			configuration.locale = locale;
			resources.updateConfiguration(configuration, null);
		}
	}

	/**
	 * ロケールを生成する
	 * @param language
	 * @param country
	 * @param variant
	 * @return
	 */
	private static Locale getLocale(String language, String country, String variant) {
		// Builds the most specific Locale the non-empty parts allow, or null without a language.
		// For example, (zh, TW, empty) gives zh_TW.
		return TextUtils.isEmpty(language) ? null : (TextUtils.isEmpty(country) ? new Locale(language) : (TextUtils.isEmpty(variant) ? new Locale(language, country) : new Locale(language, country, variant)));
	}

	public static String getAcceptLanguage(Context context) {
		Resources resources = context.getResources();
		// Resolved through the current configuration, so the result follows whatever locale the
		// methods above applied.
		return resources.getString(R.string.openrec_locale_name);
	}

}
