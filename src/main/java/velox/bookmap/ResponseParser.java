/*
 * Classifies one server line into a ResponseType. It checks, in order, login prompts and results
 * by substring, exact SYN and ACK, three message patterns held by the handler classes, and an "E:"
 * prefix. Anything else is logged and treated as STYLE.
 */
package velox.bookmap;

import java.nio.charset.Charset;

import org.apache.commons.lang3.StringUtils;

import velox.api.layer1.common.Log;

public class ResponseParser {

    final Charset charset;

    public ResponseParser(Charset charset) {
        this.charset = charset;
    }

    /**
     * Order matters because several tests can match one line: text containing both "username" and
     * "password" is classified as USERNAME.
     */
    public ResponseType parseMessageType(String response) {
        // Null or empty input becomes STYLE without the warning logged for unknown lines.
        if (StringUtils.isEmpty(response)) {
            return ResponseType.STYLE;
        }

        // Keyword and prefix checks use this trimmed, upper-cased copy, but the three pattern
        // checks below match the raw response, so case and surrounding whitespace count there.
        String upstring = StringUtils.upperCase(StringUtils.trim(response));

        if (upstring.contains("USERNAME")) {
            return ResponseType.USERNAME;
        }
        if (upstring.contains("PASSWORD")) {
            return ResponseType.PASSWORD;
        }
        if (upstring.contains("YOU ARE CONNECTED")) {
            return ResponseType.SUCCESSFUL_LOGIN;
        }
        if (upstring.contains("INVALID LOGIN")) {
            return ResponseType.UNSUCCESSFUL_LOGIN;
        }

        // Only a line that is exactly SYN or ACK once trimmed matches, in any case; "SYN 1" falls
        // through to the later checks.
        if (upstring.equals("SYN")) {
            return ResponseType.SYN;
        }
        if (upstring.equals("ACK")) {
            return ResponseType.ACK;
        }

        if (OrderBookHandler.ORDER_PATTERN.matcher(response).matches()) {
            return ResponseType.BQT;
        }

        if (CedroMessageParser.MESSAGE_PATTERN.matcher(response).matches()) {
            return ResponseType.SQT;
        }

        if (TradeHandler.TRADE_PATTERN.matcher(response).matches()) {
            return ResponseType.GQT;
        }

        if (upstring.startsWith("E:")) {
            return ResponseType.ERROR;
        }

        Log.warn("Failed to parse message type: " + response);

        return ResponseType.STYLE;
    }

}
