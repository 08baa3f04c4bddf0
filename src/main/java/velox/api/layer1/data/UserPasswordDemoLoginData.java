package velox.api.layer1.data;

public class UserPasswordDemoLoginData extends UserPasswordLoginData {
    public final boolean isDemo;
    public final boolean kick;

    public UserPasswordDemoLoginData(String user, String password, boolean isDemo) {
        this(user, password, isDemo, false);
    }

    public UserPasswordDemoLoginData(String user, String password, boolean isDemo, boolean kick) {
        super(user, password);
        this.isDemo = isDemo;
        this.kick = kick;
    }
}
