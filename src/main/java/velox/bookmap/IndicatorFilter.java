package velox.bookmap;

import java.awt.Component;

import javax.swing.JTabbedPane;

/**
 * The tabs of the CVD settings, one per indicator. Leaving a tab saves its settings; selecting one tells the
 * tab listener.
 */
@SuppressWarnings("serial")
public class IndicatorFilter extends JTabbedPane {

    private final IndicatorTabListener tabListener;
    private final IndicatorCreationListener creationListener;
    private Component lastSelected;

    public IndicatorFilter(IndicatorTabListener tabListener, IndicatorCreationListener creationListener) {
        this.tabListener = tabListener;
        this.creationListener = creationListener;
        addChangeListener(e -> {
            if (lastSelected instanceof Randomizable) {
                ((Randomizable) lastSelected).saveSettings();
            }
            lastSelected = getSelectedComponent();
            int index = getSelectedIndex();
            if (index >= 0) {
                tabListener.onIndicatorSelected(getTitleAt(index));
            }
        });
    }

    public void addIndicatorTab(String indicatorName, Component panel) {
        addTab(indicatorName, panel);
    }

    public Integer findTabIndex(String indicatorName) {
        int index = indexOfTab(indicatorName);
        return index < 0 ? null : index;
    }

    public Integer getLastTabIndex() {
        return getTabCount() == 0 ? null : getTabCount() - 1;
    }
}
