/*
 * Callback interface that receives one screen-space canvas shape per onCanvasShape call.
 */
package velox.bookmap;

import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvas;

public interface CanvasShapeListener {

    public void onCanvasShape(ScreenSpaceCanvas.CanvasShape screenSpaceCanvasShape);
}
