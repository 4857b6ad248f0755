package rs.paragraf.android.paragraflex.common.data;

public class ActPartsBean extends BaseBean {

    private String[] actParts;

    /**
     * @return the actParts
     */
    public String[] getActParts() {
        // Returns the stored array itself, not a copy; null until set.
        return actParts;
    }

    /**
     * @param actParts the actParts to set
     */
    public void setActParts(String[] actParts) {
        this.actParts = actParts;
    }

}
