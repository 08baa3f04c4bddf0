/*
 * A single outgoing text command, whose type defaults to null.
 */
package velox.bookmap;

public interface Message2 {

    String getText();

    default MessageType getType() { return null; }

}
