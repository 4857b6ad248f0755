package rs.paragraf.android.paragraflex.common.data;

/**
 * Account details of the logged-in user: the e-mail inherited from UserBean, plus phone, name and
 * the license text shown on the account screen.
 */
public class AccountBean extends UserBean {

    /**
     * Auto generated serial version for serialize/deserialize transfers.
     */
    private static final long serialVersionUID = 7401806229118424035L;

    /**
     * License description as sent by the server.
     */
    private String accountInfo;

    private String phone;

    private String name;

    /**
     * Empty constructor.
     */
    public AccountBean() {
    }

    /**
     * @return the accountInfo
     */
    public String getAccountInfo() {
        return accountInfo;
    }

    /**
     * @param accountInfo the accountInfo to set
     */
    public void setAccountInfo(String accountInfo) {
        this.accountInfo = accountInfo;
    }

    /**
     * @return the phone
     */
    public String getPhone() {
        return phone;
    }

    /**
     * @param phone the phone to set
     */
    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

}
