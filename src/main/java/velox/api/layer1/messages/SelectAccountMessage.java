package velox.api.layer1.messages;

import velox.api.layer1.activation.Layer1ApiPublic;
import velox.api.layer1.data.AccountInfo;

/**
 * Asks the listeners to pick one of the accounts; the sender waits in {@link #get()} until
 * {@link #select(int)} is called.
 */
@Layer1ApiPublic
public class SelectAccountMessage {
    public final AccountInfo[] accounts;
    private Integer selectedIndex;

    public SelectAccountMessage(AccountInfo[] accounts) {
        this.accounts = accounts;
    }

    public synchronized void select(int index) {
        selectedIndex = index;
        notifyAll();
    }

    public synchronized int get() throws InterruptedException {
        while (selectedIndex == null) {
            wait();
        }
        return selectedIndex;
    }
}
