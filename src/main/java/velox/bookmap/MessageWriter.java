/*
 * Writes the current Message2 to the server stream as charset-encoded text followed by CRLF, and
 * can be submitted as a Callable so the write runs on an executor. When a replay file is
 * configured, nothing is written and the text is only logged. withMessage sets the message, and a
 * later write or call sends it.
 */
package velox.bookmap;

import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.concurrent.Callable;

import velox.api.layer1.common.Log;

/**
 * Sends messages to server
 */
public class MessageWriter implements Callable {

    private final OutputStream output;
    private final Charset charset;
    protected Message2 message;

    public MessageWriter(OutputStream outputStream, Charset charset) {
        this.output = outputStream;
        this.charset = charset;
    }

    /**
     * Returns this so a message can be set and the writer submitted in one expression.
     */
    public MessageWriter withMessage(Message2 message) {
        this.message = message;
        return this;
    }

    public String writeMessage() throws Exception {
        if (AppConfig.replayFile == null) {
            if (message != null) {
                String messageString = message.getText();
                // Empty text sends nothing, not even the line terminator.
                if (!messageString.isEmpty()) {
                    output.write(messageString.getBytes(charset));
                    output.write("\r\n".getBytes(charset));
                    // Flushing pushes each command out at once instead of leaving it in any stream
                    // buffer.
                    output.flush();
                }
            }
        } else {
           Log.info("Message ignored: ->" + message.getText());
        }
        return "";
    }

    @Override
    public Object call() throws Exception {
        return writeMessage();
    }
}
