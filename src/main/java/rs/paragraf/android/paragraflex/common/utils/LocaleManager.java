package rs.paragraf.android.paragraflex.common.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

/**
 * Applies the locale of a server domain, so the per-domain resources (labels, URLs) are used:
 * RS sr_RS (the default resources), ME sr_ME and BA bs_BA.
 */
public class LocaleManager {

	/**
	 * Sets the domain's locale as the default one and on the resources of the given context.
	 *
	 * @param base context whose resources are updated
	 * @param domainName name of a ServerEndpoint: "RS", "ME" or "BA"
	 * @param cyrillic true for the Cyrillic script of the language
	 * @return a context built on base with the new configuration, for attachBaseContext
	 */
	public static Context setLocale(Context base, String domainName, boolean cyrillic) {
		Locale locale;
		switch (domainName) {
		case "ME":
			locale = new Locale("sr", "ME");
			break;
		case "BA":
			locale = new Locale("bs", "BA");
			break;
		default:
			locale = new Locale("sr", "RS");
			break;
		}
		if (cyrillic) {
			locale = new Locale.Builder().setLocale(locale).setScript("Cyrl").build();
		}
		Locale.setDefault(locale);

		Resources resources = base.getResources();
		Configuration config = new Configuration(resources.getConfiguration());
		config.locale = locale;
		resources.updateConfiguration(config, resources.getDisplayMetrics());

		// Before API 17 there are no configuration contexts; the updated resources serve instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return base;
		}
		return base.createConfigurationContext(config);
	}
}
