package velox.bookmap;

import java.security.PublicKey;

/**
 * Public key that licence signatures are checked against.
 */
public class KeyUtil {

    /**
     * @return the licence public key; this build carries none, so no licence signature can be verified
     */
    public static PublicKey getPublicKey() {
        return null;
    }
}
