/*
 * Names three banner kinds, each with an int id and a text name that toString returns; getType
 * maps that text back by exact match.
 */
package rs.paragraf.android.paragraflex.common.utils;

public enum BannerType {

	TYPE_WEB(0, "WEB"),
	TYPE_MOBILE_DOCUMENT(1, "MOBILE_DOCUMENT"),
	TYPE_MOBILE_EXIT(2, "MOBILE_EXIT");
	
	/*
	 *  advertising type
	 */
	
	public int id;
	public String name;
	
	BannerType(int id, String name) {
		this.id = id;
		this.name = name;
	}

	@Override
    public String toString() {
		return name;
    }
	
	public static BannerType getType(String name) {
		for (BannerType t : BannerType.values()) {
			if (t.name.equals(name)) {
				return t;
			}
		}
		// Unknown and null names land here.
		throw new IllegalArgumentException("No matching type for name " + name);
	}
}
