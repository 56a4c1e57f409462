/*
 * Switches the app's resource locale at runtime and only touches the configuration when the
 * requested locale differs from the current one. The fixed locales are ready values for callers to
 * pass in.
 */
package com.elletra.jitian.util

import android.content.Context
import android.os.Build

import java.util.Locale

object LocaleUtil {

    val chinese: Locale = Locale.CHINESE

    val traditionalChinese: Locale = Locale.TRADITIONAL_CHINESE

    val french: Locale = Locale("fr")

    val english: Locale = Locale("en")

    val spanish: Locale = Locale("es")

    /**
     * Returns true only when an update happened. With English current, passing french updates the
     * resources and returns true, while passing english again or null returns false.
     */
    fun setLocale(context: Context, locale: Locale?): Boolean {
        var isChanged = false
        if (isLocaleChanged(context, locale)) {
            val configuration = context.resources.configuration
            configuration.setLocale(locale)
            context.resources.updateConfiguration(configuration, context.resources.displayMetrics)
            isChanged = true
        }
        return isChanged
    }

    private fun isLocaleChanged(context: Context, newLocale: Locale?): Boolean {
        return newLocale != null && getCurrentLocale(context) != newLocale
    }

    private fun getCurrentLocale(context: Context): Locale {
        // Configuration.locales exists only from API 24 on
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context.resources.configuration.locales[0]
        } else {
            context.resources.configuration.locale
        }
    }
}
