package velox;

public class DxFeedLoginHandlerFactory {
    private static volatile LoginListener loginListener;
    private static volatile LogListener logListener;

    public interface LoginListener {
        void login(String token);

        void failed(String token, String exceptionMessage);
    }

    public interface LogListener {
        void info(String msg);

        void error(String msg);
    }

    public static void setLoginListener(LoginListener listener) {
        loginListener = listener;
    }

    public static void setLogListener(LogListener listener) {
        logListener = listener;
    }
}
