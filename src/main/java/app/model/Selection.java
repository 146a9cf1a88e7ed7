package app.model;

/**
 * A custom object for tracking account and pharmacy selections
 */
public class Selection {

    /**
     * Both selections start null and are set independently; nothing checks the pharmacy against
     * the account.
     */
    private Conversation account;
    private Profile pharmacy;


    public Conversation getAccount() {
        return account;
    }

    public Profile getPharmacy() {
        return pharmacy;
    }

    public void setAccount(Conversation p_account) {
        account = p_account;
    }

    public void setPharmacy(Profile p_pharmacy) {
        pharmacy = p_pharmacy;
    }
}
