/*
 * Defines the outgoing command kinds. Each kind pairs a subscribe and an unsubscribe format string
 * and builds Message2 objects that format their text each time it is requested. Construction also
 * fills one shared set of upper-cased unsubscribe keywords, which isUnsubscribeCommand checks
 * incoming text against.
 */
package velox.bookmap;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

public enum MessageType {

    BOOK_QUOTE("bqt %s", "ubq %s"),
    QUOTE_TRADE("gqt %s S 256", "uqt %s"),
    QUOTE_MARKET_DATA("sqt %s N", ""),
    SYN("SYN", ""),
    ACK("ACK", ""),
    ;

    private final String subscribeFormat;
    private final String unsubscribeFormat;
    /**
     * This field has no initializer because the enum constructors run before static field
     * initializers; an initializer here would replace the set after all constants had registered
     * into it.
     */
    private static Set<String> unsubscribeKeywords;

    public Message2 createSubscribe(String alias, Object... args) {
        return new Message2() {
            @Override
            public String getText() {
                // Formats on every call, with the alias filling the first %s, so QUOTE_TRADE with
                // alias "X" gives "gqt X S 256".
                return String.format(subscribeFormat, alias, args);
            }

            @Override
            public MessageType getType() {
                return MessageType.this;
            }
        };
    }

    public Message2 createUnsubscribe(String alias, Object... args) {
        return new Message2() {
            @Override
            public String getText() {
                return String.format(unsubscribeFormat, alias, args);
            }

            @Override
            public MessageType getType() {
                return MessageType.this;
            }
        };
    }

    MessageType(String subscribeFormat, String unsubscribeFormat) {
        this.subscribeFormat = subscribeFormat;
        this.unsubscribeFormat = unsubscribeFormat;

        registerUnsubscribeKeyword(this);
    }

    /**
     * The set is created on the first constant's construction and shared by all later ones.
     */
    private static void registerUnsubscribeKeyword(MessageType message) {
        if (unsubscribeKeywords == null) {
            unsubscribeKeywords = Collections.newSetFromMap(new ConcurrentHashMap<>());
        }

        // For the kinds with an empty unsubscribe format, split returns one empty token, so the
        // set also holds an empty string.
        String[] tokens = message.unsubscribeFormat.split("\\s+");
        if (tokens.length >= 1) {
            // Only the leading word is kept, so "ubq %s" registers "UBQ".
            unsubscribeKeywords.add(StringUtils.upperCase(tokens[0]));
        }
    }

    /**
     * The whole text is upper-cased and matched, so only a bare keyword matches: "ubq" does, "ubq
     * X" does not.
     */
    public static boolean isUnsubscribeCommand(String text) {
        return unsubscribeKeywords.contains(StringUtils.upperCase(text));
    }
}
