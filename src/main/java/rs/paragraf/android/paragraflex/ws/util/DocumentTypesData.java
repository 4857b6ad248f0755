package rs.paragraf.android.paragraflex.ws.util;

/**
 * Document type ids parsed from a relation types reply, in the order the server sent them. null
 * until set, so an error reply leaves it null.
 */
public class DocumentTypesData extends BaseData {
	private int[] types;

	public int[] getTypes() {
		return types;
	}
	public void setTypes(int[] types) {
		this.types = types;
	}
}
