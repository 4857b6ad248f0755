package rs.paragraf.android.paragraflex.common.data;

/**
 * Represents user data.
 */
public class UserBean extends BaseBean {

    /**
     * Auto generated serial version for serialize/deserialize transfers.
     */
    private static final long serialVersionUID = 4587801592407958550L;

    /**
     * User's email.
     */
    private String email;

    /**
     * Empty constructor.
     */
    public UserBean() {
    }

    /**
     * @return the email
     */
    public String getEmail() {
        return email;
    }

    /**
     * @param email the email to set
     */
    public void setEmail(String email) {
        // No format check is made; any string, null included, is stored as given.
        this.email = email;
    }

}
