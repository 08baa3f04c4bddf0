/*
 * Holds one instrument's subscription (exchange, instrument reference, subscribe callback) and the
 * Swing dialog that chooses its price increment and size multiplier. InstrumentsDialog gathers
 * subscriptions through addPendingMessages and makes one PipsSizeEditor row for each, preselected
 * to the instrument's defaults. Hiding the dialog reads each row's choices and passes them to
 * applyPipsSizeMultiplierInfo, which stores them and runs the subscribe callback. It then hands
 * the subscription to the dialog's listener and empties the pending set. Rows pile up across calls
 * until the next hide.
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

public class InstrumentSubscription implements Configurable {
	
	/**
	 * One row showing the instrument symbol, then labelled combo boxes for price increment and
	 * size multiplier built from the instrument's option arrays.
	 */
	static final class PipsSizeEditor extends JPanel {
		
		private static final long serialVersionUID = 8872396557858573963L;

		private final JComboBox<String> cbPips;
		
		private final JComboBox<String> cbSizeMultiplier;
		
		public PipsSizeEditor(final InstrumentReference currencyPairObject2BUsedAsDataKey) {
			PipsSizeMultiplierInfo pipsSizeMultiplierInfo = new PipsSizeMultiplierInfo(
					currencyPairObject2BUsedAsDataKey.getDefaultPricePips(),
					currencyPairObject2BUsedAsDataKey.getDefaultSizeMultiplier());
			GridBagLayout gridBagLayout = new GridBagLayout();
			gridBagLayout.columnWidths = new int[]{0, 80, 0, 140, 0, 140, 0, 0};
			gridBagLayout.rowHeights = new int[]{0, 0, 0};
			// Only the trailing column and row have nonzero weight, so any extra space goes there
			// and the real columns keep their preferred widths.
			gridBagLayout.columnWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
			gridBagLayout.rowWeights = new double[]{0.0, 0.0, Double.MIN_VALUE};

            JPanel panelBar = this;
            panelBar.setLayout(gridBagLayout);

            JLabel labelInstrument1 = new JLabel(currencyPairObject2BUsedAsDataKey.getSymbol());
            GridBagConstraints gbc_lblInstrument1 = new GridBagConstraints();
            gbc_lblInstrument1.insets = new Insets(0, 0, 0, 5);
            gbc_lblInstrument1.anchor = GridBagConstraints.WEST;
            gbc_lblInstrument1.gridx = 1;
            gbc_lblInstrument1.gridy = 1;
            panelBar.add(labelInstrument1, gbc_lblInstrument1);

            JLabel labelPriceIncrement = new JLabel("Price increment:");
            GridBagConstraints gbc_labelPriceIncrement = new GridBagConstraints();
            gbc_labelPriceIncrement.anchor = GridBagConstraints.EAST;
            gbc_labelPriceIncrement.insets = new Insets(0, 0, 0, 5);
            gbc_labelPriceIncrement.gridx = 2;
            gbc_labelPriceIncrement.gridy = 1;
            panelBar.add(labelPriceIncrement, gbc_labelPriceIncrement);

            // Drops trailing zeros and keeps up to ten fraction digits, so 5.0 shows as "5" and
            // 0.25 as "0.25". The minimum of one integer digit turns 0.5 into "0.5" rather than
            // ".5". The separator follows the default locale.
            DecimalFormat pipsFormat = new DecimalFormat("#");
            pipsFormat.setMinimumIntegerDigits(1);
            pipsFormat.setMaximumFractionDigits(10);

            cbPips = new JComboBox<>();
            String[] cbPipsItems = Arrays
                    .stream(currencyPairObject2BUsedAsDataKey.getPricePipsOptions())
                    .mapToObj(pipsFormat::format)
                    .toArray(String[]::new);
            cbPips.setModel(new DefaultComboBoxModel<>(cbPipsItems));
			// Preselects the option whose text parses back to the default pips value. If none
			// matches, the model's first item stays selected; if several match, the last one wins.
			for (int i = 0; i < cbPipsItems.length; i++) {
				// Commas become dots because Double.parseDouble accepts only a dot, while locale
				// formatting may have written a comma.
				if (Double.parseDouble(cbPipsItems[i].replace(",", ".")) == pipsSizeMultiplierInfo.pips) {
                    cbPips.setSelectedIndex(i);
                }
            }
			GridBagConstraints gbc_cbPips = new GridBagConstraints();
			gbc_cbPips.insets = new Insets(0, 0, 0, 20);
			gbc_cbPips.fill = GridBagConstraints.HORIZONTAL;
			gbc_cbPips.gridx = 3;
			gbc_cbPips.gridy = 1;
            panelBar.add(cbPips, gbc_cbPips);
			JLabel lblSizeMultiplier = new JLabel("Size multiplier:");
			GridBagConstraints gbc_lblSizeMultiplier = new GridBagConstraints();
			gbc_lblSizeMultiplier.insets = new Insets(0, 0, 0, 5);
			gbc_lblSizeMultiplier.anchor = GridBagConstraints.EAST;
			gbc_lblSizeMultiplier.gridx = 4;
			gbc_lblSizeMultiplier.gridy = 1;
            panelBar.add(lblSizeMultiplier, gbc_lblSizeMultiplier);
			cbSizeMultiplier = new JComboBox<>();
            String[] cbSizeItems = Arrays
                    .stream(currencyPairObject2BUsedAsDataKey.getSizeMultiplierOptions())
                    .mapToObj(pipsFormat::format)
                    .toArray(String[]::new);
            cbSizeMultiplier.setModel(new DefaultComboBoxModel<>(cbSizeItems));
			// Same preselection as for pips, against the default size multiplier.
			for (int i = 0; i < cbSizeItems.length; i++) {
				if (Double.parseDouble(cbSizeItems[i].replace(",", ".")) == pipsSizeMultiplierInfo.sizeMultiplier) {
					cbSizeMultiplier.setSelectedIndex(i);
				}
			}
			GridBagConstraints gbc_cbSizeMultiplier = new GridBagConstraints();
			gbc_cbSizeMultiplier.insets = new Insets(0, 0, 0, 5);
			gbc_cbSizeMultiplier.fill = GridBagConstraints.HORIZONTAL;
			gbc_cbSizeMultiplier.gridx = 5;
			gbc_cbSizeMultiplier.gridy = 1;
            panelBar.add(cbSizeMultiplier, gbc_cbSizeMultiplier);
        }
		
		/**
		 * Builds a new info object on each call by parsing the currently selected texts back to
		 * doubles, with the same comma handling used when preselecting.
		 */
		public final PipsSizeMultiplierInfo getPipsSizeMultiplierInfo() {
            return new PipsSizeMultiplierInfo(
                    Double.parseDouble(cbPips.getSelectedItem().toString().replace(",", ".")),
                    Double.parseDouble(cbSizeMultiplier.getSelectedItem().toString().replace(",", ".")));
        }
	}

	public static final class InstrumentsDialog extends EscapeKeyDialog {
		
		private static final long serialVersionUID = 9219865016960309951L;

		/**
		 * Insertion order keeps the rows in the order subscriptions arrived. Keys are compared by
		 * identity, so adding the same subscription again replaces its editor instead of adding a
		 * second row.
		 */
		private final LinkedHashMap<InstrumentSubscription, PipsSizeEditor> pendingMessages = new LinkedHashMap<>();
		
		private final JPanel main;
		
		/**
		 * Receives each subscription after its chosen settings have been applied.
		 */
		private final Consumer<InstrumentSubscription> configuredMessagesListener;

		public InstrumentsDialog(Frame owner, boolean modal, boolean closeable,
                                 Consumer<InstrumentSubscription> configuredMessagesListener) {
			super(owner, modal, closeable);
			this.configuredMessagesListener = configuredMessagesListener;

            setTitle("Instruments configuration");

            GridBagLayout gridBagLayout_1 = new GridBagLayout();
			gridBagLayout_1.columnWidths = new int[]{10, 0, 160, 10};
			gridBagLayout_1.columnWeights = new double[]{0.0, 1.0, 0.0, 0.0};
			main = new JPanel(gridBagLayout_1);
			add(main);
			// A modal dialog gets its heading and OK button laid out now. A non-modal one is first
			// laid out when subscriptions are added.
			if(modal) {
				rebuildLayout();
			}
		}
		
		/**
		 * Must run on the event dispatch thread. Adds rows, relays out everything, and shows the
		 * dialog only if it is hidden. For a modal dialog, setVisible(true) blocks until it is
		 * closed.
		 */
		public final void addPendingMessages(final InstrumentSubscription[] pendingRequests) {
			ThreadUtils.ensureEventDispatchThread();
			for(InstrumentSubscription req : pendingRequests) {
				pendingMessages.put(req, new PipsSizeEditor(req.currencyPairObject));
			}
			rebuildLayout();
			if(!isVisible()) {
				setVisible(true);
			}
		}
		
		@Override
		public final void setVisible(boolean t) {
			// Applying happens before the actual hide. Any call with false commits the pending
			// choices, including the one from the OK button.
			if(!t) {
				applyChanges();
			}
			super.setVisible(t);
		}
		
		/**
		 * For each row in insertion order, the subscription first stores the info and runs its
		 * subscribe callback, then the listener is notified. Clearing afterwards means a later
		 * hide with nothing new added applies nothing twice.
		 */
		private void applyChanges() {
			for(Map.Entry<InstrumentSubscription, PipsSizeEditor> ent : pendingMessages.entrySet()) {
				InstrumentSubscription req = ent.getKey();
				PipsSizeMultiplierInfo psmi = ent.getValue().getPipsSizeMultiplierInfo(); 
				req.applyPipsSizeMultiplierInfo(psmi);
				configuredMessagesListener.accept(req);
			}
			pendingMessages.clear();
		}

		/**
		 * Rebuilds from scratch: the heading in row 1 spans both middle columns, and editors take
		 * rows 2 onward. The last row holds an empty filler panel in the stretching column 1 and
		 * the OK button in column 2, which keeps the button on the right.
		 */
		private void rebuildLayout() {
			main.removeAll();
			GridBagConstraints gbc_panel_1 = new GridBagConstraints();
			gbc_panel_1.fill = GridBagConstraints.BOTH;
			gbc_panel_1.gridx = 1;
			gbc_panel_1.gridwidth = 2;
            gbc_panel_1.gridy = 1;
            JLabel labelChoose = new JLabel("Please choose how the data will be displayed");
			gbc_panel_1.insets = new Insets(10, 0, 10, 0);
            ThreadUtils.setFontSize(labelChoose, 16.0F);
			main.add(labelChoose, gbc_panel_1);
			gbc_panel_1.insets= new Insets(5, 0, 0, 0);
			for(PipsSizeEditor pe : pendingMessages.values()) {
                gbc_panel_1.gridy++;
				main.add(pe, gbc_panel_1);
			}
            gbc_panel_1.gridy++;
            gbc_panel_1.gridwidth = 1;
			JPanel panel = new JPanel();
			main.add(panel, gbc_panel_1);
			gbc_panel_1.weightx = 0.0;
			gbc_panel_1.gridx++;
			gbc_panel_1.insets = new Insets(10, 0, 10, 5);
            JButton b = new JButton("OK");
			b.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					setVisible(false);
				}
			});
			main.add(b, gbc_panel_1);
			// Packing after revalidation sizes the window to the current rows, and turning off
			// resizing keeps that size.
			setResizable(false);
            revalidate();
            pack();
            repaint();
        }
    }

	private final ProviderExchange exchange;
	private final Consumer<PipsSizeMultiplierInfo> runSubscribe;

	private final InstrumentReference currencyPairObject;
	/**
	 * Stays null until a setting is applied through the dialog or directly.
	 */
	private PipsSizeMultiplierInfo pipsSizeMultiplierInfo = null;

	public InstrumentSubscription(ProviderExchange exchange, InstrumentReference currencyPairObject, Consumer<PipsSizeMultiplierInfo> runSubscribe) {
		this.exchange = exchange;
		this.currencyPairObject = currencyPairObject;
		this.runSubscribe = runSubscribe;
	}
	
	/**
	 * Stores the info before subscribing, so getPipsSizeMultiplierInfo already returns it while
	 * the callback runs.
	 */
	public void applyPipsSizeMultiplierInfo(PipsSizeMultiplierInfo pipsSizeMultiplierInfo) {
		this.pipsSizeMultiplierInfo = pipsSizeMultiplierInfo;
		runSubscribe.accept(pipsSizeMultiplierInfo);
	}
	
	public ProviderExchange getExchange() {
		return exchange;
	}

	public InstrumentReference getCurrencyPair() {
		return currencyPairObject;
	}

	public PipsSizeMultiplierInfo getPipsSizeMultiplierInfo() {
        return pipsSizeMultiplierInfo;
    }
}
