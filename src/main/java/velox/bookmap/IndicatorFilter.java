package velox.bookmap;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTabbedPane;

/**
 * The tabs of the CVD settings, one per indicator, and last the "+" tab that creates a new indicator. Leaving a
 * tab saves its settings; selecting one tells the tab listener.
 */
@SuppressWarnings("serial")
public class IndicatorFilter extends JTabbedPane {

    private static final String NEW_TAB = "+";

    private final IndicatorTabListener tabListener;
    private final IndicatorCreationListener creationListener;
    private Component lastSelected;

    public IndicatorFilter(IndicatorTabListener tabListener, IndicatorCreationListener creationListener) {
        this.tabListener = tabListener;
        this.creationListener = creationListener;
        addTab(NEW_TAB, new NewCvdIndicatorPanel(new NewCvdIndicatorPanel.Listener() {
            @Override
            public void onCreate(String name, Color positiveColor, Color negativeColor) {
                creationListener.onIndicatorCreated(name, positiveColor, negativeColor);
            }

            @Override
            public boolean isNameValid(String name) {
                return name.matches("[A-Za-z0-9 ]*[A-Za-z0-9][A-Za-z0-9 ]*") && indexOfTab(name) < 0;
            }
        }));
        addChangeListener(e -> {
            if (lastSelected instanceof Randomizable) {
                ((Randomizable) lastSelected).saveSettings();
            }
            lastSelected = getSelectedComponent();
            int index = getSelectedIndex();
            if (lastSelected instanceof NewCvdIndicatorPanel) {
                ((NewCvdIndicatorPanel) lastSelected).randomizeColors();
            } else if (index >= 0) {
                tabListener.onIndicatorSelected(getTitleAt(index));
            }
        });
    }

    /** Adds the indicator's tab before the "+" tab, and shows it when the "+" tab was shown. */
    public void addIndicatorTab(String indicatorName, Component panel) {
        insertTab(indicatorName, null, panel, null, getTabCount() - 1);
        if (getSelectedIndex() == getTabCount() - 1) {
            setSelectedIndex(getTabCount() - 2);
        }
    }

    public Integer findTabIndex(String indicatorName) {
        int index = indexOfTab(indicatorName);
        return index < 0 ? null : index;
    }

    /** The last indicator tab (the "+" tab is not one). */
    public Integer getLastTabIndex() {
        return getTabCount() <= 1 ? null : getTabCount() - 2;
    }
}
