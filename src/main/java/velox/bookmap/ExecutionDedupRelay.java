/*
 * Passes each order execution to the next layer only the first time its execution id is seen,
 * except that ForcedExecutionInfo instances always go through.
 */
package velox.bookmap;

import java.util.HashSet;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.layers.Layer1ApiRelay;

public final class ExecutionDedupRelay extends Layer1ApiRelay {

	private final HashSet<String> seenExecutionIds = new HashSet<>();

	public ExecutionDedupRelay(Layer1ApiProvider listener) {
		super(listener);
	}

	@Override
	public final void onOrderExecuted(ExecutionInfo executionInfo) {
		// Repeated execution ids are dropped, except for ForcedExecutionInfo
		synchronized (seenExecutionIds) {
			// add runs before the instanceof test, so a forced execution still records its id and
			// a later unforced execution with that id is dropped.
			if (seenExecutionIds.add(executionInfo.executionId) || executionInfo instanceof ForcedExecutionInfo) {
				super.onOrderExecuted(executionInfo);
			}
		}
	}

}
