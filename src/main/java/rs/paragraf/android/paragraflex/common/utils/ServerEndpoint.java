/*
 * Maps each domain constant to a base URL and a label resolved once at class initialisation;
 * Preferences persists the constant name(), so renaming one invalidates stored choices.
 */
package rs.paragraf.android.paragraflex.common.utils;

import rs.paragraf.android.paragraflex.Lex;
import rs.paragraf.android.paragraflex.R;

/** Endpoint servera */
public enum ServerEndpoint {
	RS("http://server-rs.example:8080", Lex.getContext().getString(R.string.menu_domain_rs)),
	ME("http://server-me.example:8080", Lex.getContext().getString(R.string.menu_domain_me)),
	BA("http://server-ba.example:8080", Lex.getContext().getString(R.string.menu_domain_ba));


	ServerEndpoint(String url, String name) {
		this.mUrl = url;
		this.mName = name;
	}

	public String mUrl;
	public String mName;
}
