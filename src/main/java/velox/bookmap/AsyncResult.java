/*
 * Stoppable, pollable background work whose result is a long.
 */
package velox.bookmap;

import java.util.concurrent.ExecutionException;

public interface AsyncResult
{
    void stop();
    
    boolean isDone();
    
    long getResult() throws InterruptedException, ExecutionException;
}
