/*
 * Callback interface that receives a single screen-space canvas shape.
 */
package velox.bookmap;

import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvas;

public interface CanvasShapeConsumer {

	void accept(ScreenSpaceCanvas.CanvasShape shape);

}
