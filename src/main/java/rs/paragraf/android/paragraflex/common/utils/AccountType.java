/*
 * Maps each account kind to a fixed integer id and back; getById scans values() and throws
 * IllegalArgumentException for any unmatched id.
 */
package rs.paragraf.android.paragraflex.common.utils;

public enum AccountType {
	
	SOCIAL_FB(1),
	SOCIAL_GP(2),
	
	SUBSCRIBER(0),
	FREE(3);
	
	private int mId;

	private AccountType(int id) {
		mId = id;
	}
	
	public static AccountType getById(int id) {
		for (AccountType sType : values()) {
			if (sType.mId == id) {
				return sType;
			}
		}
		throw new IllegalArgumentException("No matching type for id " + id);
	}
	
	public int id() {
		return mId;
	}
}
