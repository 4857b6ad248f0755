package rs.paragraf.android.paragraflex.common.data;

/**
 * Session credentials returned by a successful login. They answer the HTTP authentication of the
 * document pages and name the session on logout.
 */
public class SessionBean extends BaseBean {

    /**
     * Auto generated serial version for serialize/deserialize transfers.
     */
    private static final long serialVersionUID = 5730122541038323291L;

    private String sessionUsername;

    private String sessionPassword;

    /**
     * Empty constructor.
     */
    public SessionBean() {
    }

    /**
     * @return the sessionUsername
     */
    public String getSessionUsername() {
        return sessionUsername;
    }

    /**
     * @param sessionUsername the sessionUsername to set
     */
    public void setSessionUsername(String sessionUsername) {
        this.sessionUsername = sessionUsername;
    }

    /**
     * @return the sessionPassword
     */
    public String getSessionPassword() {
        return sessionPassword;
    }

    /**
     * @param sessionPassword the sessionPassword to set
     */
    public void setSessionPassword(String sessionPassword) {
        this.sessionPassword = sessionPassword;
    }

}
