/*
 * Turns the default locale's string into a header-style tag, e.g. en_US becomes en-US.
 */
package com.lorlador.android.utils;

import java.util.Locale;

public class LocaleUtils {
    public static String generateAcceptLanguageHeader() {
        String language = Locale.getDefault().toString();
        language = language.replace("_", "-");
        return language;
    }
}
