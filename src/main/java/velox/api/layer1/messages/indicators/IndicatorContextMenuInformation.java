package velox.api.layer1.messages.indicators;

import javax.swing.JMenuItem;

import velox.api.layer1.activation.Layer1ApiPublic;

@Layer1ApiPublic
public interface IndicatorContextMenuInformation {
    JMenuItem[] getWidgetContextMenuItems();

    JMenuItem[] getGraphContextMenuItems(long time);
}
