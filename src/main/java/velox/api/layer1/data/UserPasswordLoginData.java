package velox.api.layer1.data;

public class UserPasswordLoginData implements LoginData {
    public final String user;
    public final String password;

    public UserPasswordLoginData(String user, String password) {
        this.user = user;
        this.password = password;
    }
}
