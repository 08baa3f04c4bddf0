package velox.gui.laf.newbookmap.enums;

public enum Placement {
    COLORS_CONFIG
}
