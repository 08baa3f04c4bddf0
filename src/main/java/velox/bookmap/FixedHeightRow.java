/*
 * Single-row Swing panel that lays out up to three components left to right, with a fixed height
 * and a one-pixel top separator line. The constructor pins the height, and addCells then adds the
 * given components with set widths and gaps.
 */
package velox.bookmap;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

import velox.gui.colors.Colors;

/**
 * <p>Auxiliary panel that supports division into three columns to organize them easier,
 * similar to HTML table.</p>
 *
 */
public class FixedHeightRow extends JPanel {
    /**
     * Minimum and preferred heights are pinned to lineHeight, and the maximum is lineHeight tall
     * but unbounded in width, so BoxLayout can stretch the row sideways but never makes it taller
     * or shorter.
     */
    public FixedHeightRow(int lineHeight) {
        super();
        setLayout(new javax.swing.BoxLayout(this, BoxLayout.LINE_AXIS));
        setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Colors.SEPARATOR_COLOR));

        setMinimumSize(new Dimension(getMinimumSize().width, lineHeight));
        setPreferredSize(new Dimension(getPreferredSize().width, lineHeight));
        setMaximumSize(new Dimension(Integer.MAX_VALUE, lineHeight));
    }

    /**
     * Null arguments are skipped. The checkbox cell is 170 wide, and the label is preferred at 100
     * and capped at 170; each is followed by a 20-pixel strut, while the color icon comes last
     * with no strut and keeps its own size.
     */
    public void addCells(Component checkboxCell, Component label, Component colorIcon) {

        if(checkboxCell != null) {
            add(checkboxCell);
            checkboxCell.setMaximumSize(new Dimension(170, checkboxCell.getMaximumSize().height));
            checkboxCell.setPreferredSize(new Dimension(170, checkboxCell.getPreferredSize().height));
            add(Box.createHorizontalStrut(20));
        }
        if(label != null) {
            add(label);
            label.setMaximumSize(new Dimension(170, label.getMaximumSize().height));
            label.setPreferredSize(new Dimension(100, label.getPreferredSize().height));
            add(Box.createHorizontalStrut(20));
        }
        if(colorIcon != null){
            add(colorIcon);
        }
    }
}
