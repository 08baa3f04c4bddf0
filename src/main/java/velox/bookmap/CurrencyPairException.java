/*
 * Unchecked exception that carries only a message string and no cause.
 */
package velox.bookmap;

public final class CurrencyPairException extends RuntimeException{

    private static final long serialVersionUID = -7418207090212893196L;

    public CurrencyPairException(String message) {
        super(message);
    }

}
