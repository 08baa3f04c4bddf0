package velox.bookmap;

/**
 * Control of a replay.
 */
public interface ReplayAdminApi {

    void startReading();
}
