/*
 * Lists drawer entries as pairs of a string resource id and an image resource id, with 0 as the
 * image for every non-domain entry. The values_rs, values_me and values_ba methods each build a
 * new list that starts with the two domain entries other than the one in the method name, omits
 * that one, then appends the same ten entries in a fixed order.
 */
package rs.paragraf.android.paragraflex.common.utils;

import java.util.ArrayList;
import java.util.List;

import rs.paragraf.android.paragraflex.Lex;
import rs.paragraf.android.paragraflex.R;

public enum NavigationDrawerItem {
	NAV_DOMAIN_BA(R.string.drawer_item_domain_ba, R.drawable.ic_flag_ba),		/** predstavlja domen BA */
	NAV_DOMAIN_ME(R.string.drawer_item_domain_me, R.drawable.ic_flag_me),		/** predstavlja domen ME */
	NAV_DOMAIN_RS(R.string.drawer_item_domain_rs, R.drawable.ic_flag_rs),		/** predstavlja domen RS */
	NAV_SEARCH(R.string.drawer_item_search, 0),									/** predstavlja dugme Pretrazi*/
	NAV_LAST_UPDATED(R.string.drawer_item_last_updated, 0),						/** predstavlja dugme Poslednje azurirani */
	NAV_LAST_USED(R.string.drawer_item_last_used, 0),							/** predstavlja dugme Nedavno koriscena akta */
	NAV_MYLIST(R.string.drawer_item_mylist, 0),									/** predstavlja dugme Moja lista */
	NAV_NEWS(R.string.drawer_item_news, 0),										/** predstavlja dugme News */
	NAV_CONF(R.string.drawer_item_conf, 0),										/** predstavlja dugme Conf */
	NAV_PRINT(R.string.drawer_item_print, 0),									/** predstavlja dugme Print */
	NAV_ADDRESSES(R.string.drawer_item_addresses, 0),							/** predstavlja dugme Adrese i email */
	NAV_NWD(R.string.drawer_item_nwd, 0),										/** predstavlja dugme NWD */
	NAV_SITE(R.string.drawer_item_site, 0);

	NavigationDrawerItem(int labelId, int image) {
		mLabelId = labelId;
		mImageId = image;
	}

	/**
	 * Resolves the label from resources on every call instead of caching it, so it follows the
	 * context's current configuration, unlike the labels cached by RelationType and DocumentTypes.
	 */
	public String getLabel() {
		return Lex.getContext().getResources().getString(mLabelId);
	}

	/**
	 * Only the three domain flags have a nonzero value; 0 means no image was given.
	 */
	public int getImageId() {
		return mImageId;
	}

	/**
	 * Returns a new mutable ArrayList on each call, so a caller can modify it without affecting
	 * others; NAV_DOMAIN_RS is left out and ME comes before BA.
	 */
	public static List<NavigationDrawerItem> values_rs() {
		List<NavigationDrawerItem> filtered = new ArrayList<>();
		filtered.add(NAV_DOMAIN_ME);
		filtered.add(NAV_DOMAIN_BA);
		filtered.add(NAV_SEARCH);
		filtered.add(NAV_LAST_UPDATED);
		filtered.add(NAV_LAST_USED);
		filtered.add(NAV_MYLIST);
		filtered.add(NAV_NEWS);
		filtered.add(NAV_CONF);
		filtered.add(NAV_PRINT);
		filtered.add(NAV_ADDRESSES);
		filtered.add(NAV_NWD);
		filtered.add(NAV_SITE);
		return filtered;
	}

	/**
	 * Same shape as values_rs, with BA then RS at the top and NAV_DOMAIN_ME left out.
	 */
	public static List<NavigationDrawerItem> values_me() {
		List<NavigationDrawerItem> filtered = new ArrayList<>();
		filtered.add(NAV_DOMAIN_BA);
		filtered.add(NAV_DOMAIN_RS);
		filtered.add(NAV_SEARCH);
		filtered.add(NAV_LAST_UPDATED);
		filtered.add(NAV_LAST_USED);
		filtered.add(NAV_MYLIST);
		filtered.add(NAV_NEWS);
		filtered.add(NAV_CONF);
		filtered.add(NAV_PRINT);
		filtered.add(NAV_ADDRESSES);
		filtered.add(NAV_NWD);
		filtered.add(NAV_SITE);
		return filtered;
	}

	/**
	 * Same shape again, with RS then ME at the top and NAV_DOMAIN_BA left out.
	 */
	public static List<NavigationDrawerItem> values_ba() {
		List<NavigationDrawerItem> filtered = new ArrayList<>();
		filtered.add(NAV_DOMAIN_RS);
		filtered.add(NAV_DOMAIN_ME);
		filtered.add(NAV_SEARCH);
		filtered.add(NAV_LAST_UPDATED);
		filtered.add(NAV_LAST_USED);
		filtered.add(NAV_MYLIST);
		filtered.add(NAV_NEWS);
		filtered.add(NAV_CONF);
		filtered.add(NAV_PRINT);
		filtered.add(NAV_ADDRESSES);
		filtered.add(NAV_NWD);
		filtered.add(NAV_SITE);
		return filtered;
	}

	private final int mLabelId;
	private int mImageId;
}
