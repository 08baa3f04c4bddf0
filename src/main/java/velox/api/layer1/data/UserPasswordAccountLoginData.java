package velox.api.layer1.data;

public class UserPasswordAccountLoginData extends UserPasswordLoginData {
    public final String newPassword;
    public final int account;
    public final boolean kick;

    public UserPasswordAccountLoginData(String user, String password, String newPassword, int account, boolean kick) {
        super(user, password);
        this.newPassword = newPassword;
        this.account = account;
        this.kick = kick;
    }
}
