/*
 * Keep-alive reply. Whatever the SYN line contains, handleMessage sends back the command that
 * MessageType.SYN.createSubscribe builds from an empty argument, through the CommandConnection
 * given at construction.
 */
package velox.bookmap;

import java.util.Arrays;
import java.util.Collection;

/**
 * Answers each SYN message with a SYN command.
 */
public class SynHandler implements ResponseHandler {
    private final CommandConnection sender;

    public SynHandler(CommandConnection sender) {
        this.sender = sender;
    }

    @Override
    public void handleMessage(String input) {
        sender.sendCommand(MessageType.SYN.createSubscribe(""));
    }

    @Override
    public Collection<ResponseType> getExpectedResponses() {
        return Arrays.asList(ResponseType.SYN);
    }
}
