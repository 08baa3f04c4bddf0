/*
 * Four named panel styles; no behavior is attached here.
 */
package velox.bookmap;

public enum ColorPanelStyle {
    COLORS_OVAL, COLORS_ROUND, TRANSPARENT_FRAME, SALIENT
}
