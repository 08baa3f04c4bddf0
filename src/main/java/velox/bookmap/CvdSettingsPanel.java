/*
 * Builds the Swing settings form for one CVD indicator, writes each user edit straight into the
 * shared CvdSingleIndicatorSettings object, and reports the enclosing CvdIndicatorSettings through
 * CvdSettingsListener. The constructor first wires all controls, reading their initial state from
 * the single settings, and then lays them out on a six-column grid. Reset points live in the
 * single settings. Each add, clear, removal or session-start toggle goes through
 * refreshResetPoints, which rebuilds their row panels and notifies the listener. setEnabled
 * cascades the enabled state to the inner controls, and saveSettings records the selected
 * indicator before firing the save callback.
 */
package velox.bookmap;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.config.beans.CvdIndicatorSettings;
import velox.api.layer1.config.beans.CvdSingleIndicatorSettings;
import velox.api.layer1.layers.Layer1ApiCvdIndicator;
import velox.api.layer1.messages.indicators.IndicatorColorInterface;
import velox.colors.ColorsChangedListener;
import velox.gui.colors.ColorsConfigItem;
import velox.gui.utils.GuiUtils;

@SuppressWarnings("serial")
public class CvdSettingsPanel extends JPanel implements Randomizable {


    /**
     * Receives all output of the panel: onSettingsChanged after each edit, onSettingsSaved from
     * saveSettings, and onIndicatorChanged from either color item. Every call passes indicatorName
     * as its first argument.
     */
    public interface CvdSettingsListener {
        void onSettingsChanged(String indicatorName, CvdIndicatorSettings settings);
        void onSettingsSaved(String indicatorName, CvdIndicatorSettings settings);
        void onIndicatorChanged(String oldName, String newName);
    }

    private JPanel resetControlPanel;
    private JSpinner lowerSpinner;
    private JSpinner upperSpinner;
    private JCheckBox lowerUsedCheckBox;
    private JCheckBox upperUsedCheckBox;
    private JPanel resetPointsPanel;

    private ColorsConfigItem positiveColorItem;
    private ColorsConfigItem negativeColorItem;
    private JRadioButton chartRangeButton;
    private JRadioButton sessionRangeButton;

    private JLabel positiveLabel = new JLabel();
    private JLabel negativeLabel = new JLabel();

    private JCheckBox splitBuySellCheckBox;

    /**
     * indicatorName keys every listener call. selectedIndicatorName names the color entries and is
     * stored as the last selected indicator on save.
     */
    private final String indicatorName;
    private final String selectedIndicatorName;
    
    /**
     * The controls edit singleSettings, while the listener always receives this enclosing object.
     * saveSettings is the only place in this class that writes to it.
     */
    private final CvdIndicatorSettings settings;

    private final CvdSingleIndicatorSettings singleSettings;

    private final Layer1ApiProvider apiProvider;
    private final CvdSettingsListener listener;
	/**
	 * One listener is shared by every reset-point row. It is assigned near the end of the
	 * constructor, before the first refreshResetPoints, which passes it to each new row.
	 */
	private SessionSettingsPanel.Listener resetPointsListener;

    public CvdSettingsPanel(
            String indicatorName,
            String selectedIndicatorName,
            CvdIndicatorSettings settings, CvdSingleIndicatorSettings singleSettings,
            String label1,
            String label2, 
            CvdSettingsListener listener,
            IndicatorColorInterface indicatorColorInterface,
            Layer1ApiProvider apiProvider,
            double minPriceIncrement) {
        super();

        this.indicatorName = indicatorName;
        this.selectedIndicatorName = selectedIndicatorName;
        
        this.settings = settings;
        this.singleSettings = singleSettings;
        this.listener = listener;
        this.apiProvider = apiProvider;

        setLayout(new GridBagLayout());

        lowerUsedCheckBox = new JCheckBox();
        upperUsedCheckBox = new JCheckBox();

        lowerUsedCheckBox.setSelected(singleSettings.isOrderSizeLowerUsed());
        upperUsedCheckBox.setSelected(singleSettings.isOrderSizeUpperUsed());

        // Each used-checkbox stores its flag, re-derives the matching spinner's enabled state,
        // then notifies. The spinner's value is kept while its bound is unused.
        lowerUsedCheckBox.addActionListener(a -> {
            singleSettings.setOrderSizeLowerUsed(lowerUsedCheckBox.isSelected());
            updateSpinnerEnabled();

            listener.onSettingsChanged(indicatorName, settings);
        });

        upperUsedCheckBox.addActionListener(a -> {
            singleSettings.setOrderSizeUpperUsed(upperUsedCheckBox.isSelected());
            updateSpinnerEnabled();

            listener.onSettingsChanged(indicatorName, settings);
        });


        JPanel filterPanel = new JPanel(new GridBagLayout());

        filterPanel.setBorder(new TitledBorderStyled(
                "Order Size Filter",
                TitledBorderStyled.DEFAULT_STYLE));

        // The spinners show order sizes divided by minPriceIncrement, and the change listeners
        // multiply back and round to an int. With an increment of 0.25, a stored size of 10 shows
        // as 40, and a spinner value of 41 stores round(10.25) = 10. The value 1 /
        // minPriceIncrement passed twice equals one whole size unit in spinner terms, 4 in this
        // example.
        lowerSpinner = ThreadUtils.createSpinner(singleSettings.getOrderSizeLower() / minPriceIncrement,
                1 / minPriceIncrement,
                99999.0,
                1 / minPriceIncrement,
                minPriceIncrement);
        upperSpinner = ThreadUtils.createSpinner(singleSettings.getOrderSizeUpper() / minPriceIncrement,
                1 / minPriceIncrement,
                99999.0,
                1 / minPriceIncrement,
                minPriceIncrement);

        // Normalizes the loaded values before any listener is attached, raising upper to lower if
        // the stored pair is inverted. Because no listener exists yet, no notification fires.
        enforceLowerNotAboveUpper(true);

        // A lower edit pushes upper up when needed. That setValue fires the upper listener
        // synchronously, whose own check is then a no-op, so one edit can report two
        // onSettingsChanged calls. Both sizes are written each time because either may have moved.
        lowerSpinner.addChangeListener(c -> {
            enforceLowerNotAboveUpper(true);

            // The Double casts require the spinner models to yield Double values. Any other number
            // type would throw ClassCastException here and in enforceLowerNotAboveUpper.
            singleSettings.setOrderSizeLower((int) Math.round(((Double) lowerSpinner.getValue()) * minPriceIncrement));
            singleSettings.setOrderSizeUpper((int) Math.round(((Double) upperSpinner.getValue()) * minPriceIncrement));
            listener.onSettingsChanged(indicatorName, settings);
        });

        // Mirror case: an upper value below lower drags lower down to match instead.
        upperSpinner.addChangeListener(c -> {
            enforceLowerNotAboveUpper(false);

            singleSettings.setOrderSizeLower((int) Math.round(((Double) lowerSpinner.getValue()) * minPriceIncrement));
            singleSettings.setOrderSizeUpper((int) Math.round(((Double) upperSpinner.getValue()) * minPriceIncrement));
            listener.onSettingsChanged(indicatorName, settings);
        });

        JLabel lowerLabel = new JLabel("Minimum accountable volume size");
        JLabel upperLabel = new JLabel("Maximum accountable volume size");

        // Filter grid has one row per bound: checkbox in column 0, caption in column 1 and spinner
        // in column 2.
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 1;
        c.insets = new Insets(5, 5, 5, 5);
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;

        filterPanel.add(lowerUsedCheckBox, c);

        c = new GridBagConstraints();
        c.gridx = 1;
        c.gridy = 0;
        c.gridwidth = 1;
        c.insets = new Insets(5, 5, 5, 5);
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;

        filterPanel.add(lowerLabel, c);

        c = new GridBagConstraints();
        c.gridx = 2;
        c.gridy = 0;
        c.gridwidth = 1;
        c.insets = new Insets(5, 5, 5, 5);
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;

        filterPanel.add(lowerSpinner, c);

        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = 1;
        c.insets = new Insets(5, 5, 5, 5);
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;

        filterPanel.add(upperUsedCheckBox, c);

        c = new GridBagConstraints();
        c.gridx = 1;
        c.gridy = 1;
        c.gridwidth = 1;
        c.insets = new Insets(5, 5, 5, 5);
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;

        filterPanel.add(upperLabel, c);

        c = new GridBagConstraints();
        c.gridx = 2;
        c.gridy = 1;
        c.gridwidth = 1;
        c.insets = new Insets(5, 5, 5, 5);
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;

        filterPanel.add(upperSpinner, c);

        // Runs once all four controls exist, so spinners start disabled for unused bounds.
        updateSpinnerEnabled();

        JPanel rangePanel = new JPanel(new GridBagLayout());

        rangePanel.setBorder(new TitledBorderStyled(
                "Indicator range",
                TitledBorderStyled.DEFAULT_STYLE));

        // The ButtonGroup makes the two buttons exclusive. Each click writes only the chartRange
        // flag and then notifies.
        ButtonGroup buttonGroup = new ButtonGroup();

        sessionRangeButton = new JRadioButton("Session range");
        chartRangeButton = new JRadioButton("Chart range");

        buttonGroup.add(chartRangeButton);
        buttonGroup.add(sessionRangeButton);

        chartRangeButton.setSelected(singleSettings.isChartRange());
        sessionRangeButton.setSelected(!singleSettings.isChartRange());

        chartRangeButton.addActionListener(a -> {
            singleSettings.setChartRange(true);
            listener.onSettingsChanged(indicatorName, settings);
        });

        sessionRangeButton.addActionListener(a -> {
            singleSettings.setChartRange(false);
            listener.onSettingsChanged(indicatorName, settings);
        });

        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 1;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 5, 5, 5);
        c.anchor = GridBagConstraints.EAST;

        rangePanel.add(sessionRangeButton, c);

        c = new GridBagConstraints();
        c.gridx = 1;
        c.gridy = 0;
        c.gridwidth = 1;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 5, 5, 5);
        c.anchor = GridBagConstraints.EAST;

        rangePanel.add(chartRangeButton, c);

        // Reset-point rows are added to pair.panel, while pair.component is what this panel places
        // in its layout.
        ThreadUtils.ResetPointsPanelHolder<JPanel, ? extends JComponent> pair = GuiUtils.getPanelResetPoints();
        
        resetPointsPanel = pair.panel;

        positiveLabel = new JLabel();
        negativeLabel = new JLabel();

        // Color entry names append a suffix to selectedIndicatorName, not indicatorName. A color
        // change fires both onSettingsChanged and onIndicatorChanged(indicatorName,
        // selectedIndicatorName).
        positiveColorItem = 
                new ColorsConfigItem(
                        Layer1ApiCvdIndicator.toFullName(
                        		selectedIndicatorName, " positive values"),
                        "positive values",
                        false,
                        Layer1ApiCvdIndicator.positiveColor,
                        indicatorColorInterface, 
                        new ColorsChangedListener() {

                            @Override
                            public void onColorsChanged() {
                                listener.onSettingsChanged(indicatorName, settings);
                                listener.onIndicatorChanged(indicatorName, selectedIndicatorName);
                            }

                        });

        negativeColorItem = 
        		new ColorsConfigItem(
                Layer1ApiCvdIndicator.toFullName(
                		selectedIndicatorName, " negative values"),
                "negative values",
                false,
                Layer1ApiCvdIndicator.negativeColor,
                indicatorColorInterface, 
                new ColorsChangedListener() {

                    @Override
                    public void onColorsChanged() {
                        listener.onSettingsChanged(indicatorName, settings);
                        listener.onIndicatorChanged(indicatorName, selectedIndicatorName);
                    }

                });

        // Each reset-point change from these callbacks goes through a helper that ends in
        // refreshResetPoints. currentTime reads the provider's clock.
        resetControlPanel = GuiUtils.getResetControlPanel(
                new GuiUtils.ResetCallbacks() {

                    @Override
                    public void submitRequest(ReferencePoint newIsActiveParam) {
                        addResetPoint(newIsActiveParam);
                    }

                    @Override
                    public void clearData() {
                        clearResetPoints();
                    }

                    @Override
                    public long currentTime() {
                        return apiProvider.getCurrentTime();
                    }



                    // Toggling session start only flips the flag. refreshResetPoints then shows or
                    // hides existing session-start points without deleting them.
                    @Override
                    public void setSessionStart(boolean sessionChecked) {
                        singleSettings.setSessionStartTimeEnabled(sessionChecked);
                        refreshResetPoints();
                    }
                    
                },
                resetPointsPanel,
                singleSettings.isSessionStartTimeEnabled());

        splitBuySellCheckBox = new JCheckBox("Split buyers/sellers");

        splitBuySellCheckBox.setSelected(singleSettings.isSplitBuySell());
        // Toggling split mode also swaps the captions above the color items between Buyers/Sellers
        // and Positive/Negative values.
        splitBuySellCheckBox.addActionListener(a -> {
            singleSettings.setSplitBuySell(splitBuySellCheckBox.isSelected());
            listener.onSettingsChanged(indicatorName, settings);

            updateLabels();
        });

        // Sets the captions for the initial checkbox state, since the action listener runs only on
        // clicks.
        updateLabels();


        // The main grid has six columns. Full-width rows hold the filter, range, reset points,
        // split checkbox and reset controls, and two three-column halves hold the captions and the
        // color items.
        int row = 0;

        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 6;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        c.insets = new Insets(10, 10, 5, 10);

        add(filterPanel, c);

        row++;

        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 6;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        c.insets = new Insets(0, 10, 5, 10);

        add(rangePanel, c);

        row++;

        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 6;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        c.insets = new Insets(0, 10, 10, 10);

        add(pair.component, c);

        row++;

        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 6;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        c.insets = new Insets(0, 15, 5, 0);

        add(splitBuySellCheckBox, c);

        row++;

        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 3;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 15, 0, 0);
        c.weightx = 1;

        add(positiveLabel, c);

        c = new GridBagConstraints();
        c.gridx = 3;
        c.gridy = row;
        c.gridwidth = 3;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 15, 0, 0);
        c.weightx = 1;

        add(negativeLabel, c);

        row++;

        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 3;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;

        add(positiveColorItem, c);

        c = new GridBagConstraints();
        c.gridx = 3;
        c.gridy = row;
        c.gridwidth = 3;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;

        add(negativeColorItem, c);

        row++;

        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 6;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;

        add(resetControlPanel, c);

        row++;

        resetPointsListener = new SessionSettingsPanel.Listener() {

			@Override
			public void onChange() {
                listener.onSettingsChanged(indicatorName, settings);
			}

			// Removing a row deletes its point from the settings and rebuilds all rows, which also
			// notifies the listener.
			@Override
			public void onRemove(ReferencePoint point) {
		        singleSettings.getResetPoints(false).remove(point);
				refreshResetPoints();
			}

            @Override
            public void onSessionSettings() {
                apiProvider.sendUserMessage(new AliasedRunnableEntry(indicatorName, null));
            }

		};
		
        // First build of the reset-point rows. It also fires onSettingsChanged, so constructing
        // the panel reports the settings once.
        refreshResetPoints();
    }

    private void updateLabels() {
        if (splitBuySellCheckBox.isSelected()) {
            positiveLabel.setText("Buyers");
            negativeLabel.setText("Sellers");
        } else {
            positiveLabel.setText("Positive values:");
            negativeLabel.setText("Negative values:");
        }
    }

    /**
     * A spinner is enabled only if its checkbox is both selected and enabled, so disabling the
     * panel greys out spinners without clearing the selection. The null checks make this a no-op
     * until all four controls exist.
     */
    private void updateSpinnerEnabled() {
        if (lowerSpinner != null
                && upperSpinner != null
                && lowerUsedCheckBox != null
                && upperUsedCheckBox != null) {

            lowerSpinner.setEnabled(lowerUsedCheckBox.isSelected() && lowerUsedCheckBox.isEnabled());
            upperSpinner.setEnabled(upperUsedCheckBox.isSelected() && upperUsedCheckBox.isEnabled());
        }
    }

    /**
     * If valueChanged is true, lower was edited, so upper is raised to it; if false, upper was
     * edited, so lower is lowered. Example: lower 50 and upper 30 become 50/50 after a lower edit,
     * or 30/30 after an upper edit. Equal values pass unchanged.
     */
    private void enforceLowerNotAboveUpper(boolean valueChanged) {
        if ((Double) lowerSpinner.getValue() > (Double) upperSpinner.getValue()) {

            if (valueChanged) {
                upperSpinner.setValue(lowerSpinner.getValue());
            } else {
                lowerSpinner.setValue(upperSpinner.getValue());
            }

        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        Component[] components = resetControlPanel.getComponents();
        for (Component component : components) {
            component.setEnabled(enabled);
        }

        negativeColorItem.setEnabled(enabled);
        positiveColorItem.setEnabled(enabled);

        lowerUsedCheckBox.setEnabled(enabled);
        upperUsedCheckBox.setEnabled(enabled);

        updateSpinnerEnabled();

        chartRangeButton.setEnabled(enabled);
        sessionRangeButton.setEnabled(enabled);

        splitBuySellCheckBox.setEnabled(enabled);

        // Only rows present at this moment are switched. Rows rebuilt later by refreshResetPoints
        // are not touched here.
        for (int i = 0; i < resetPointsPanel.getComponentCount(); i++) {
            resetPointsPanel.getComponent(i).setEnabled(enabled);
        }

        // Tooltips are cleared when disabled, and enabling restores only the split checkbox
        // tooltip.
        if (enabled) {
            splitBuySellCheckBox.setToolTipText("<html>If enabled, volume for buy and sell orders will be displayed separetely, as positive sum</html>");
        } else {
            splitBuySellCheckBox.setToolTipText(null);
            negativeColorItem.setToolTipText(null);
            positiveColorItem.setToolTipText(null);
        }
    }

    private void addResetPoint(ReferencePoint newIsActiveParam) {

        singleSettings.getResetPoints(false).add(newIsActiveParam);
        refreshResetPoints();
    }

    private void clearResetPoints() {
        singleSettings.getResetPoints(false).clear();
        refreshResetPoints();
    }

    /**
     * Rebuilds the rows from the settings rather than patching them, so the displayed rows follow
     * the stored points.
     */
    public void refreshResetPoints() {
    	
    	// Row panels are collected first and removed afterwards, because removing by index inside
    	// the loop would shift later components and skip some. Children of the panel that are not
    	// rows are kept.
    	List<Component> toRemove = new ArrayList<>();
    	
        for (int i = 0; i < resetPointsPanel.getComponentCount(); i++) {
        	Component component = resetPointsPanel.getComponent(i);
        	if (component instanceof SessionSettingsPanel) {
        		toRemove.add(component);
        	}
        }
        
        for (Component component : toRemove) {
        	resetPointsPanel.remove(component);
        }

        // Reads getResetPoints(true), while mutations use getResetPoints(false). Session-start
        // points get a row only while session-start time is enabled; all other points always get
        // one.
        for (ReferencePoint referencePoint : singleSettings.getResetPoints(true)) {
        	if (!referencePoint.isSessionStart() || singleSettings.isSessionStartTimeEnabled()) {
                SessionSettingsPanel sessionSettingsPanel = new SessionSettingsPanel(referencePoint, resetPointsListener);
                resetPointsPanel.add(sessionSettingsPanel);
        	}
        }

        listener.onSettingsChanged(indicatorName, settings);

        // The layout refresh is queued on the event thread after the children have changed.
        SwingUtilities.invokeLater(() -> {
            resetPointsPanel.revalidate();
            resetPointsPanel.repaint();
        });

    }
    
    /**
     * Re-reads chartRange on the event thread to align the buttons after outside changes.
     * setSelected fires no ActionEvent, so this does not notify the listener.
     */
    public void syncRangeButtons() {
    	SwingUtilities.invokeLater(() -> { 
    		sessionRangeButton.setSelected(!singleSettings.isChartRange());
    		chartRangeButton.setSelected(singleSettings.isChartRange());
    	});
    }
    

    @Override
    public void saveSettings() {
    	settings.setLastSelectedIndicator(selectedIndicatorName);
        listener.onSettingsSaved(indicatorName, settings);
    }

}
