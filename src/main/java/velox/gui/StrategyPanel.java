/*
 * A JPanel that carries a fixed title and a list of reload callbacks. Enabling or disabling it
 * also does the same to its direct children.
 */
package velox.gui;

import java.awt.Component;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import velox.api.layer1.activation.Layer1ApiPublic;

@Layer1ApiPublic
/**
 * Custom component that contains all strategy related swing objects
 */
public class StrategyPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private final String title;

    /**
     * Guarded by synchronizing on the list itself.
     */
    private List<Runnable> reloadListeners = new ArrayList<>();


    public StrategyPanel(String title)
    {
        super();
        this.title = title;
    }

    public StrategyPanel(String title, boolean isDoubleBuffered)
    {
        super(isDoubleBuffered);
        this.title = title;
    }

    public StrategyPanel(String title, LayoutManager layout, boolean isDoubleBuffered)
    {
        super(layout, isDoubleBuffered);
        this.title = title;
    }

    public StrategyPanel(String title, LayoutManager layout)
    {
        super(layout);
        this.title = title;
    }

    public String getTitle()
    {
        return title;
    }

    @Override
    public void setEnabled(boolean enabled){
        super.setEnabled(enabled);
        // Reaches only the direct children, not components nested deeper.
        for(Component comp: getComponents())
        {
            comp.setEnabled(enabled);
        }
    }

    /**
     * Runs every listener in the order it was added, on the caller's thread, while holding the
     * lock. Because of that lock, addReloadListener from another thread waits until all listeners
     * finish.
     */
    public void requestReload()
    {
        synchronized(reloadListeners)
        {
            for(Runnable r: reloadListeners)
            {
                r.run();
            }
        }
    }

    public void addReloadListener(Runnable listener)
    {
        synchronized(reloadListeners)
        {
            reloadListeners.add(listener);
        }
    }
}
