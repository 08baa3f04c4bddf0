/*
 * Collects display settings for exchange instruments before they are used. PairConfig holds one
 * exchange and instrument and a callback that is run when settings arrive. InstrumentsConfigDialog
 * keeps pending PairConfigs and shows one PipsSizeMultiplierPanel row for each, with its combo
 * boxes preselected to the instrument's defaults. When the dialog is hidden through
 * setVisible(false), it reads each row's selection. It stores the selection on the matching
 * PairConfig, which triggers that PairConfig's callback, then passes the PairConfig to the
 * dialog's listener and empties the pending set.
 */
package velox.bookmap;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PairConfig implements PairConfigMessage {

    private final ExchangeConfig.Exchange exchange;
    private final ExchangeConfig.Instrument currencyPairObject;
    /**
     * Receives the chosen settings every time applyPipsSizeMultiplierInfo runs.
     */
    private final Consumer<PipsSizeMultiplierInfo> runSubscribe;
    /**
     * Stays null until applyPipsSizeMultiplierInfo is called, so the getter returns null for a
     * pair that was never confirmed.
     */
    private PipsSizeMultiplierInfo pipsSizeMultiplierInfo = null;

    /**
     * One dialog row: the instrument symbol, then a price increment label and combo, then a size
     * multiplier label and combo, all in grid row 1, columns 1 to 5.
     */
    static class PipsSizeMultiplierPanel extends JPanel {

        private static final long serialVersionUID = 8872396557858573963L;

        private final JComboBox<String> cbPips;

        private final JComboBox<String> cbSizeMultiplier;

        public PipsSizeMultiplierPanel(ExchangeConfig.Instrument currencyPairObject) {
            // Used only to pick the initial combo selections.
            PipsSizeMultiplierInfo defaultInfo = new PipsSizeMultiplierInfo(
                    currencyPairObject.getDefaultPricePips(), currencyPairObject.getDefaultSizeMultiplier());
            GridBagLayout gridBagLayout = new GridBagLayout();
            gridBagLayout.columnWidths = new int[]{0, 80, 0, 140, 0, 140, 0, 0};
            gridBagLayout.rowHeights = new int[]{0, 0, 0};
            gridBagLayout.columnWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
            gridBagLayout.rowWeights = new double[]{0.0, 0.0, Double.MIN_VALUE};
            setLayout(gridBagLayout);

            JLabel jLabelCurrencyPair = new JLabel(currencyPairObject.getSymbol());
            GridBagConstraints gbc_jLabelCurrencyPair = new GridBagConstraints();
            gbc_jLabelCurrencyPair.insets = new Insets(0, 0, 0, 5);
            gbc_jLabelCurrencyPair.anchor = GridBagConstraints.WEST;
            gbc_jLabelCurrencyPair.gridx = 1;
            gbc_jLabelCurrencyPair.gridy = 1;
            add(jLabelCurrencyPair, gbc_jLabelCurrencyPair);

            JLabel jLabelPips = new JLabel("Price increment:");
            GridBagConstraints gbc_jLabelPips = new GridBagConstraints();
            gbc_jLabelPips.anchor = GridBagConstraints.EAST;
            gbc_jLabelPips.insets = new Insets(0, 0, 0, 5);
            gbc_jLabelPips.gridx = 2;
            gbc_jLabelPips.gridy = 1;
            add(jLabelPips, gbc_jLabelPips);

            // The "#" pattern has no grouping separator and avoids scientific notation. With up to
            // ten fraction digits, 0.0000001 shows as "0.0000001" and 5.0 shows as "5", where
            // Double.toString would give "1.0E-7" and "5.0".
            DecimalFormat df = new DecimalFormat("#");
            df.setMinimumIntegerDigits(1);
            df.setMaximumFractionDigits(10);

            cbPips = new JComboBox<>();
            String[] pipsOptions = Arrays.stream(currencyPairObject.getPricePipsOptions())
                    .mapToObj(df::format)
                    .toArray(String[]::new);
            cbPips.setModel(new DefaultComboBoxModel<>(pipsOptions));
            // The formatted values may use a locale-specific decimal comma
            for (int i = 0; i < pipsOptions.length; i++) {
                // This uses exact double equality, so it matches only when the formatted option
                // parses back to the same value as the default. If nothing matches, the model
                // keeps its first item selected. If several options match, the last one wins. The
                // replace works because, with no grouping in the pattern, the only comma that can
                // appear is a decimal separator.
                if (Double.parseDouble(pipsOptions[i].replace(",", ".")) == defaultInfo.pips) {
                    cbPips.setSelectedIndex(i);
                }
            }
            GridBagConstraints gbc_cbPips = new GridBagConstraints();
            gbc_cbPips.insets = new Insets(0, 0, 0, 20);
            gbc_cbPips.fill = GridBagConstraints.HORIZONTAL;
            gbc_cbPips.gridx = 3;
            gbc_cbPips.gridy = 1;
            add(cbPips, gbc_cbPips);

            JLabel jLabelSizeMultiplier = new JLabel("Size multiplier:");
            GridBagConstraints gbc_jLabelSizeMultiplier = new GridBagConstraints();
            gbc_jLabelSizeMultiplier.insets = new Insets(0, 0, 0, 5);
            gbc_jLabelSizeMultiplier.anchor = GridBagConstraints.EAST;
            gbc_jLabelSizeMultiplier.gridx = 4;
            gbc_jLabelSizeMultiplier.gridy = 1;
            add(jLabelSizeMultiplier, gbc_jLabelSizeMultiplier);

            cbSizeMultiplier = new JComboBox<>();
            String[] sizeMultiplierOptions = Arrays.stream(currencyPairObject.getSizeMultiplierOptions())
                    .mapToObj(df::format)
                    .toArray(String[]::new);
            cbSizeMultiplier.setModel(new DefaultComboBoxModel<>(sizeMultiplierOptions));
            // Same matching rule as the price increment, here against the default size multiplier.
            for (int i = 0; i < sizeMultiplierOptions.length; i++) {
                if (Double.parseDouble(sizeMultiplierOptions[i].replace(",", ".")) == defaultInfo.sizeMultiplier) {
                    cbSizeMultiplier.setSelectedIndex(i);
                }
            }
            GridBagConstraints gbc_cbSizeMultiplier = new GridBagConstraints();
            gbc_cbSizeMultiplier.insets = new Insets(0, 0, 0, 5);
            gbc_cbSizeMultiplier.fill = GridBagConstraints.HORIZONTAL;
            gbc_cbSizeMultiplier.gridx = 5;
            gbc_cbSizeMultiplier.gridy = 1;
            add(cbSizeMultiplier, gbc_cbSizeMultiplier);
        }

        /**
         * Reads the combos at call time, so the result reflects whatever the user has selected
         * when the dialog is hidden. Strings are parsed back the same way as in the preselection
         * loops.
         */
        public PipsSizeMultiplierInfo getPipsSizeMultiplierInfo() {
            return new PipsSizeMultiplierInfo(
                    Double.parseDouble(cbPips.getSelectedItem().toString().replace(",", ".")),
                    Double.parseDouble(cbSizeMultiplier.getSelectedItem().toString().replace(",", ".")));
        }
    }

    /**
     * Lists every pending pair and applies their settings when the dialog is hidden.
     */
    public static class InstrumentsConfigDialog extends EscapableDialog {

        private static final long serialVersionUID = 9219865016960309951L;

        private final JPanel main;
        /**
         * Insertion order fixes the row order. The keys are PairConfig instances, and PairConfig
         * does not override equals. Adding the same instance again therefore replaces its row with
         * a fresh panel reset to the defaults.
         */
        private final LinkedHashMap<PairConfig, PipsSizeMultiplierPanel> pendingMessages = new LinkedHashMap<>();
        private final Consumer<PairConfig> configuredMessagesListener;

        public InstrumentsConfigDialog(Frame parent, boolean modal, boolean undecorated,
                                       Consumer<PairConfig> configuredMessagesListener) {
            super(parent, modal, undecorated);
            this.configuredMessagesListener = configuredMessagesListener;
            setTitle("Instruments configuration");
            GridBagLayout gridBagLayout = new GridBagLayout();
            gridBagLayout.columnWidths = new int[]{10, 0,  160, 10};
            gridBagLayout.columnWeights = new double[]{0.0, 1.0, 0.0, 0.0};
            main = new JPanel(gridBagLayout);
            add(main);
            // Only a modal dialog lays itself out here; a non-modal one is first laid out by
            // addPendingMessages.
            if (modal) {
                rebuildLayout();
            }
        }

        /**
         * Must run on the event dispatch thread. If the dialog is modal and not yet shown, the
         * final setVisible(true) blocks until the dialog is hidden, and by then the settings have
         * already been applied.
         */
        public void addPendingMessages(PairConfig[] pendingMessages) {
            ThreadUtils.ensureEventDispatchThread();
            for (PairConfig pendingMessage : pendingMessages) {
                this.pendingMessages.put(pendingMessage,
                        new PipsSizeMultiplierPanel(pendingMessage.currencyPairObject));
            }
            rebuildLayout();
            if (!isVisible()) {
                setVisible(true);
            }
        }

        // Hiding the dialog applies the selected settings
        @Override
        public void setVisible(boolean aFlag) {
            // Any call that hides the dialog this way applies the pending settings first. A second
            // hide finds the map already empty and applies nothing.
            if (!aFlag) {
                applyChanges();
            }
            super.setVisible(aFlag);
        }

        private void applyChanges() {
            // Each PairConfig receives its settings, which runs its own callback, before the
            // dialog listener is told about it.
            for (Map.Entry<PairConfig, PipsSizeMultiplierPanel> entry : pendingMessages.entrySet()) {
                PairConfig pairConfigMessage = entry.getKey();
                pairConfigMessage.applyPipsSizeMultiplierInfo(entry.getValue().getPipsSizeMultiplierInfo());
                configuredMessagesListener.accept(pairConfigMessage);
            }
            // Cleared only after the loop, so each entry is applied once per hide and is not
            // reapplied the next time the dialog closes.
            pendingMessages.clear();
        }

        /**
         * The dialog's content is rebuilt from scratch on each call. With two pending pairs, the
         * heading goes in row 1, the panels in rows 2 and 3, and the filler and OK button in row
         * 4.
         */
        private void rebuildLayout() {
            this.main.removeAll();
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.fill = GridBagConstraints.BOTH;
            gbc.gridx = 1;
            // The heading and the panels span both content columns; the stretchable column is 1.
            gbc.gridwidth = 2;
            int gridY = 0;

            gbc.gridy = ++gridY;
            JLabel jLabelDataLabel = new JLabel("Please choose how the data will be displayed");
            gbc.insets = new Insets(10, 0, 10, 0);
            ThreadUtils.setFontSize(jLabelDataLabel, 16f);
            this.main.add(jLabelDataLabel, gbc);
            gbc.insets = new Insets(5, 0, 0, 0);

            for (PipsSizeMultiplierPanel panel : pendingMessages.values()) {
                gbc.gridy = ++gridY;
                this.main.add(panel, gbc);
            }

            gbc.gridy = ++gridY;
            gbc.gridwidth = 1;
            // The empty panel takes the weighted column 1, which pushes the OK button to the
            // right.
            this.main.add(new JPanel(), gbc);

            gbc.weightx = 0.0;
            gbc.gridx = 2;
            gbc.insets = new Insets(10, 0, 10, 5);
            JButton jButtonOK = new JButton("OK");
            jButtonOK.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent event) {
                    // Hiding through setVisible(false) is what applies the settings.
                    InstrumentsConfigDialog.this.setVisible(false);
                }
            });
            this.main.add(jButtonOK, gbc);

            setResizable(false);
            revalidate();
            // pack resizes the dialog to fit the rows just added.
            pack();
            repaint();
        }
    }

    public PairConfig(ExchangeConfig.Exchange exchange, ExchangeConfig.Instrument currencyPairObject,
                      Consumer<PipsSizeMultiplierInfo> runSubscribe) {
        this.exchange = exchange;
        this.currencyPairObject = currencyPairObject;
        this.runSubscribe = runSubscribe;
    }

    /**
     * Called by the dialog when it is hidden. It stores the settings before invoking the callback,
     * so the getter already returns them while the callback runs.
     */
    public void applyPipsSizeMultiplierInfo(PipsSizeMultiplierInfo pipsSizeMultiplierInfo) {
        this.pipsSizeMultiplierInfo = pipsSizeMultiplierInfo;
        runSubscribe.accept(pipsSizeMultiplierInfo);
    }

    public ExchangeConfig.Exchange getExchange() {
        return exchange;
    }

    public ExchangeConfig.Instrument getCurrencyPair() {
        return currencyPairObject;
    }

    public PipsSizeMultiplierInfo getPipsSizeMultiplierInfo() {
        return pipsSizeMultiplierInfo;
    }
}
