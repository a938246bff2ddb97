/*
 * Returns a context wrapper whose resources use the requested language code. It reads the current
 * locale through the API that the running Android version provides.
 */
package lantevik.single.radio.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Locale;

public class LanguageConfig {
    public static ContextWrapper changeLanguage(Context context, String language) {
        Configuration configuration = context.getResources().getConfiguration();
        Locale sysLocale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            sysLocale = configuration.getLocales().get(0);
        } else {
            //noinspection deprecation
            sysLocale = configuration.locale;
        }
        // An empty code, or one equal to the current locale's language, leaves the context as it
        // is. Example: system locale cs_CZ with "cs" changes nothing. Otherwise the JVM default
        // locale is also replaced.
        if (!language.equals("") && !sysLocale.getLanguage().equals(language)) {
            Locale locale = new Locale(language);
            Locale.setDefault(locale);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                configuration.setLocale(locale);
            } else {
                //noinspection deprecation
                configuration.locale = locale;
            }
            // createConfigurationContext returns a new context. The caller's original context
            // keeps its old resources.
            context = context.createConfigurationContext(configuration);
        }
        return new ContextWrapper(context);
    }
}
