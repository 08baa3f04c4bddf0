/*
 * A Swing row for one named color: an optional label, a swatch that opens a color chooser, a
 * picker button and a restore-to-default button. The main constructor reads the effective color
 * from an IndicatorColorInterface store, writes it back, and subscribes so that later store
 * changes repaint the swatch. The chooser, the picker and restore all go through setColor, which
 * updates the field and swatch, writes to the store and can notify the listener. The
 * Consumer-based constructor wraps its callback in a small in-memory store that holds a single
 * color for every name.
 */
package velox.gui.colors;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

import velox.api.layer1.activation.Layer1ApiPublic;
import velox.api.layer1.common.Log;
import velox.api.layer1.messages.indicators.IndicatorColorInterface;
import velox.bookmap.Actionable;
import velox.bookmap.AppConfig;
import velox.bookmap.ColorPanelStyle;
import velox.bookmap.ColorPicker;
import velox.bookmap.ImageUtils;
import velox.bookmap.ThreadUtils;
import velox.bookmap.UiDimensions;
import velox.colors.ColorsChangedListener;
import velox.gui.laf.newbookmap.enums.Placement;

@Layer1ApiPublic
public class ColorsConfigItem extends JPanel {

    /**
     * Used to borrow menu-item insets when the row is laid out in popup style.
     */
    private static final JMenuItem EXAMPLE_MENU_ITEM = new JMenuItem("test");
    /**
     * Both popup colors are read from the UI defaults once, when the class loads.
     */
    private static final Color COLOR_POPUP_BG_HOVER = ThreadUtils.getUiColor("MenuItem.hover.background");
    private static final Color COLOR_POPUP_BG = ThreadUtils.getUiColor("PopupMenu.background");

    private Actionable callbacks;
    private final Color colorDefault;
    protected Color colorCurrent;
    private final String fullName;
    protected final String text;
    /**
     * Notified when setColor is called with fireEvent true. colorsChangedListener is instead this
     * item's own subscription to the store.
     */
    private ColorsChangedListener listener;
    private IndicatorColorInterface indicatorColorInterface;
    private JLabel label;
    private JButton buttonAdjust;
    private JButton buttonPick;
    private JButton buttonRestore;
    private JPanel backgroundPanel;
    private ColorsChangedListener colorsChangedListener;

    public String getColorConfigName() {
        return fullName;
    }

    public Color getColor(){
        return colorCurrent;
    }

    /**
     * Passes no config name, so the next constructor turns off the label.
     */
    public ColorsConfigItem(Color initialColor, Color defaultColor, Consumer<Color> colorEventListener) {
        this(initialColor, defaultColor, null, colorEventListener);
    }

    public ColorsConfigItem(Color initialColor, Color customDefaultColor, String colorConfigName,
            Consumer<Color> colorEventListener) {
        // The label is shown only when a name is given, fullName stays null and the change
        // listener does nothing. Because the main constructor calls set on this store,
        // colorEventListener receives the starting color during construction.
        this(null, colorConfigName, colorConfigName != null, customDefaultColor, new IndicatorColorInterface() {

            // A copy-on-write list, so a listener can be added while set is iterating over the
            // list.
            List<ColorsChangedListener> listeners = new CopyOnWriteArrayList<>();

            Color currentColor = initialColor;

            @Override
            public void set(@SuppressWarnings("unused") String colorName, Color configColor) {
                currentColor = configColor;
                colorEventListener.accept(configColor);
                listeners.forEach(ColorsChangedListener::onColorsChanged);
            }

            @Override
            public Color getOrDefault(@SuppressWarnings("unused") String colorName,
                    @SuppressWarnings("unused") Color defaultColor) {
                // Ignores both arguments. If initialColor is null, this returns null until set is
                // called, and the item falls back to its default.
                return currentColor;
            }

            @Override
            public void addColorChangeListener(ColorsChangedListener listener) {
                listeners.add(listener);
            }
        }, () -> {
        });
    }

    public ColorsConfigItem(String fullName, String text, boolean isLabeled, Color colorDefault,
            IndicatorColorInterface indicatorColorInterface, ColorsChangedListener listener) {
        this(fullName, text, isLabeled, colorDefault, indicatorColorInterface, listener, null, false);
    }

    public ColorsConfigItem(String fullName, String text, boolean isLabeled, Color colorDefault,
            IndicatorColorInterface indicatorColorInterface, ColorsChangedListener listener,
            Actionable callbacks, boolean popupMenuStyle) {
        this(fullName, text, isLabeled, colorDefault, indicatorColorInterface, listener, callbacks,
                popupMenuStyle, (Insets)null);
    }

    public ColorsConfigItem(String fullName, String text, Color colorDefault,
            IndicatorColorInterface indicatorColorInterface, ColorsChangedListener listener) {
        this(fullName, text, true, colorDefault, indicatorColorInterface, listener);
    }


    public ColorsConfigItem(String fullName, Color colorDefault,
            IndicatorColorInterface indicatorColorInterface, ColorsChangedListener listener) {
        this(fullName, fullName, colorDefault, indicatorColorInterface, listener);
    }

    public ColorsConfigItem(String fullName, String text, boolean isLabeled, Color colorDefault,
            IndicatorColorInterface indicatorColorInterface, ColorsChangedListener listener,
            Actionable callbacks, boolean popupMenuStyle, Insets insets) {
        this.listener = listener;
        this.indicatorColorInterface = indicatorColorInterface;
        this.fullName = fullName;
        this.text = text;
        this.callbacks = callbacks;
        // Keeps the alpha of the default, because getRGB includes it and hasalpha is true.
        this.colorDefault = new Color(colorDefault.getRGB(), true);
        // Must run before initLayout, which paints the swatch from colorCurrent.
        this.colorCurrent = getColorForColorCurrent();

        initLayout(isLabeled, popupMenuStyle, insets);
        if (indicatorColorInterface != null) {
            // Writing back makes the store hold the effective color, for example the default when
            // the store had none. This item subscribes only afterwards, so its own callback does
            // not fire for this write.
            indicatorColorInterface.set(fullName, colorCurrent);
            // Store-driven changes only refresh the field and the swatch. They do not call set or
            // the listener, so a change cannot loop back into the store.
            this.colorsChangedListener = () -> {
                this.colorCurrent = indicatorColorInterface.getOrDefault(fullName, colorDefault);
                onCurrentColorChanged();
            };
            indicatorColorInterface.addColorChangeListener(this.colorsChangedListener);
        }

        if (popupMenuStyle) {
            this.backgroundPanel.addMouseListener(new MouseAdapter() {

                @Override
                public void mouseEntered(MouseEvent e) {
                    backgroundPanel.setBackground(COLOR_POPUP_BG_HOVER);
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    // mouseExited also fires when the pointer moves onto a child button. The
                    // highlight is cleared only when the exit point is outside this item's visible
                    // rectangle.
                    if (!getVisibleRect().contains(e.getPoint())) {
                        backgroundPanel.setBackground(COLOR_POPUP_BG);
                    }
                }

            });
        }

    }

    /**
     * Uses the store's value when it exists and is not null, and otherwise a copy of the default.
     */
    private Color getColorForColorCurrent() {

        Color color = null;
        if (indicatorColorInterface != null) {
            color = indicatorColorInterface.getOrDefault(fullName, colorDefault);
        }

        if (color == null) {
            color = new Color(colorDefault.getRGB(), true);
        }

        return color;
    }

    /**
     * Builds a single GridBag row: label, swatch, picker, restore. Only the label has weightx 1,
     * so it absorbs any extra width.
     */
    private void initLayout(boolean isLabeled, boolean popupMenuStyle, Insets insets) {
        if (isLabeled) {
            this.label = new JLabel(this.text);
            if (!popupMenuStyle) {
                // A fixed 250-pixel width lines up the labels of stacked rows outside popup menus.
                label.setPreferredSize(new Dimension(250, label.getPreferredSize().height));
            }
        }
        buttonAdjust = new JButton("");
        buttonAdjust.setBackground(removeTransparency(colorCurrent));
        buttonPick = ColorPicker.createPickerButton(new ColorPicker.ColorCallback() {
            @Override
            public void onColorPicked(Color color) {
                setColor(color, true);
            }
        });
        buttonRestore = new JButton(getRestoreIcon());

        this.setLayout(new BorderLayout());
        AppConfig.placer.accept(buttonRestore, Placement.COLORS_CONFIG);
        buttonRestore.putClientProperty(ColorPanelStyle.class, ColorPanelStyle.COLORS_ROUND);
        buttonRestore.setPreferredSize(UiDimensions.ICON_SIZE);
        AppConfig.placer.accept(buttonPick, Placement.COLORS_CONFIG);
        buttonPick.putClientProperty(ColorPanelStyle.class, ColorPanelStyle.COLORS_ROUND);
        buttonPick.setPreferredSize(UiDimensions.ICON_SIZE);
        AppConfig.placer.accept(buttonAdjust, Placement.COLORS_CONFIG);
        buttonAdjust.putClientProperty(ColorPanelStyle.class, ColorPanelStyle.COLORS_OVAL);
        buttonAdjust.setPreferredSize(
                popupMenuStyle ? UiDimensions.ICON_SIZE : UiDimensions.BUTTON_SIZE);

        backgroundPanel = new JPanel(new GridBagLayout());
        // The same Insets object is edited between adds, and each add takes a copy of the
        // constraints as they are at that moment. In popup style, the label, swatch and picker get
        // a right inset of 4. The cells after the label get a left inset of 2. Restore gets the
        // original right inset back.
        Insets currentInsets = (insets == null) ? (popupMenuStyle ? EXAMPLE_MENU_ITEM.getInsets() : new Insets(5, 10, 5, 10)) : insets;
        int initialInsetsRight = currentInsets.right;
        if (popupMenuStyle) {
            currentInsets.right = 4;
        }
        int col = 0;
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = col;
        c.gridy = 0;
        c.insets = currentInsets;
        c.anchor = GridBagConstraints.FIRST_LINE_START;
        c.fill = GridBagConstraints.VERTICAL;
        c.weightx = 1.0;
        if (label != null) {
            this.backgroundPanel.add(this.label, c);
            ++col;
            if (popupMenuStyle) {
                currentInsets.left = 2;
            }
        }
        c.gridx = col;
        c.weightx = 0;
        this.backgroundPanel.add(this.buttonAdjust, c);
        ++col;
        c.gridx = col;
        this.backgroundPanel.add(this.buttonPick, c);
        ++col;
        c.gridx = col;
        if (popupMenuStyle) {
            currentInsets.right = initialInsetsRight;
        }
        this.backgroundPanel.add(this.buttonRestore, c);
        ++col;
        this.add(backgroundPanel);

        this.buttonAdjust.addActionListener(event -> onAdjust());
        this.buttonRestore.addActionListener(event -> onRestore(true));

        if (popupMenuStyle) {
            this.backgroundPanel.setBackground(COLOR_POPUP_BG);
        }
    }

    /**
     * Dropping alpha makes a translucent color still show its full hue on the swatch.
     */
    private static Color removeTransparency(Color colorCustom) {
        return new Color(colorCustom.getRGB(), false);
    }

    public void setColor(Color color, boolean fireEvent) {
        // A null color leaves everything unchanged. JColorChooser.showDialog returns null on
        // cancel, so cancelling the dialog does nothing.
        if (color != null) {
            colorCurrent = color;
            onCurrentColorChanged();
            if (indicatorColorInterface != null) {
                indicatorColorInterface.set(fullName, color);
            }
            if (fireEvent) {
                listener.onColorsChanged();
            }
        }
    }

    public void onCurrentColorChanged() {
        buttonAdjust.setBackground(removeTransparency(colorCurrent));
    }

    /**
     * Runs callbacks, if any, before opening the modal chooser, which starts at the current color.
     */
    protected void onAdjust() {
        if (callbacks != null) {
            callbacks.perform();
        }
        Color result = JColorChooser
                .showDialog(this, "Choose " + text + " color", colorCurrent);
        setColor(result, true);
    }

    public void onRestore(boolean fireEvent) {
        // Applies a fresh copy of the default, so the stored default object is never handed out.
        setColor(new Color(colorDefault.getRGB(), true), fireEvent);
    }

    /**
     * If loading fails, the error is logged and null is returned, leaving the restore button
     * without an icon.
     */
    private ImageIcon getRestoreIcon() {
        ImageIcon icon = null;
        try {
            icon = new ImageIcon(ImageUtils.loadImage("resources/icons/newBookmapLAF/restore.png", AppConfig.invertIcons));
        } catch (IOException e) {
            Log.error("Fail to load icon", e);
        }
        return icon;
    }

    public JLabel getLabel() {
        return label;
    }

    /**
     * Toggles the three buttons but not the label.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.buttonAdjust.setEnabled(enabled);
        this.buttonPick.setEnabled(enabled);
        this.buttonRestore.setEnabled(enabled);
    }

    /**
     * Reloads the color from the store and applies it only if it differs. It writes the color back
     * to the store but does not notify the listener.
     */
    public void updateColor() {
        Color colorForColorCurrent = getColorForColorCurrent();
        if (!colorCurrent.equals(colorForColorCurrent)) {
            setColor(colorForColorCurrent, false);
        }
    }
}
