/*
 * Extends the current admin listener with a deprecated default selectAccount that posts a
 * SelectAccountMessage through onUserMessage and blocks in get() until that message yields an int,
 * which it returns; interruption becomes a RuntimeException.
 */
package velox.compat.classreplace.v0.api.layer1;

import velox.api.layer1.annotations.DontObfuscate;
import velox.api.layer1.data.AccountInfo;
import velox.api.layer1.messages.SelectAccountMessage;

@DontObfuscate
@SuppressWarnings("deprecation")
public interface Layer1ApiAdminListener extends velox.api.layer1.Layer1ApiAdminListener {
    @SuppressWarnings({"unused", "RedundantSuppression"})
    @Deprecated
    default int selectAccount(AccountInfo[] accounts) {
        SelectAccountMessage message = new SelectAccountMessage(accounts);
        onUserMessage(message);
        try {
            return message.get();
        } catch (InterruptedException e) {
            throw new RuntimeException("Wait for account was interrupted");
        }
    }
}
