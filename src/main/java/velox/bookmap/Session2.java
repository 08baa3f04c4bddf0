package velox.bookmap;

import java.util.concurrent.ExecutionException;

/**
 * TradingSession answers false and 0 to the two queries.
 */
public interface Session2 {
    public void disconnect();
    
    /**
     * Returns if connected to the server
     */
    public boolean isConnected();
    
    public long getStatus() throws InterruptedException, ExecutionException;
}
