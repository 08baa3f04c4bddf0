package velox.api.layer1.data;

public interface LoginData {
}
