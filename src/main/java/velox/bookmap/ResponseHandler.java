package velox.bookmap;

import java.util.Collection;

/**
 * Interface for clients capable of processing some messages
 */
public interface ResponseHandler {

    void handleMessage(String message);

    Collection<ResponseType> getExpectedResponses();
}
