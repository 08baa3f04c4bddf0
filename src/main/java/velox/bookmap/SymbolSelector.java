package velox.bookmap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Request to the user to choose instruments out of those a file offers; the reader waits for the answer.
 * Same role as {@link SymbolsResponse}.
 */
public final class SymbolSelector {
    private final CountDownLatch latch = new CountDownLatch(1);
    public final Map<String, SourcedInstrumentInfo> symbolsByAlias;
    public final boolean isFiltered;
    private final Collection<String> selectedAliases = new ArrayList<>();

    public SymbolSelector(Map<String, SourcedInstrumentInfo> symbolsByAlias, boolean isFiltered) {
        this.symbolsByAlias = symbolsByAlias;
        this.isFiltered = isFiltered;
    }

    public void setSelectedAliases(Collection<String> aliases) {
        selectedAliases.clear();
        selectedAliases.addAll(aliases);
        latch.countDown();
    }

    public void awaitSelection() throws InterruptedException {
        latch.await();
    }

    public Collection<String> getSelectedAliases() {
        return selectedAliases;
    }
}
