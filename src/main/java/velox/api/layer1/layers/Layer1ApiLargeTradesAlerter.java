/*
 * Raises spoken alerts when a trade's size is above a per-instrument minimum. Settings for each
 * alias are loaded lazily through SettingsAccess and cached, so the GUI panels and onTrade share
 * and change the same object. onTrade checks the threshold and hands the work to a single worker
 * thread, which synthesizes speech and puts the alert into a small deque. processQueue sends one
 * alert at a time to the provider and waits for that alert's DONE status before sending the next.
 * acceptSettingsInterface must run before any settings lookup, and alerts go out only after the
 * layers chain for this class is reported ready; otherwise pending alerts are discarded.
 */
package velox.api.layer1.layers;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import velox.api.layer1.Layer1ApiAdminAdapter;
import velox.api.layer1.Layer1ApiDataAdapter;
import velox.api.layer1.Layer1ApiFinishable;
import velox.api.layer1.Layer1ApiInstrumentAdapter;
import velox.api.layer1.Layer1ApiInstrumentSpecificEnabledStateProvider;
import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.Layer1CustomPanelsGetter;
import velox.api.layer1.Layer1Descripted;
import velox.api.layer1.annotations.Layer1Attachable;
import velox.api.layer1.annotations.Layer1StrategyDateLicensed;
import velox.api.layer1.annotations.Layer1StrategyName;
import velox.api.layer1.common.ListenableHelper;
import velox.api.layer1.config.beans.LargeTradesAlerterIndicatorSettings;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.layers.utils.SoundSynthHelper;
import velox.api.layer1.messages.Layer1ApiSoundAlertCancelMessage;
import velox.api.layer1.messages.Layer1ApiSoundAlertMessage;
import velox.api.layer1.messages.UserMessageLayersChainCreatedTargeted;
import velox.api.layer1.messages.indicators.SettingsAccess;
import velox.api.layer1.settings.Layer1ConfigSettingsInterface;
import velox.bookmap.ThreadUtils;
import velox.bookmap.PopupButton;
import velox.bookmap.RuntimeTagOne;
import velox.bookmap.RuntimeTagThree;
import velox.bookmap.RuntimeTagFour;
import velox.gui.StrategyPanel;
import velox.gui.utils.GuiUtils;

/**
 * Generates voice alerts for trades exceeding given size
 */
@RuntimeTagThree
@RuntimeTagFour
@Layer1Attachable
@Layer1StrategyName("Large trades alert")
@Layer1StrategyDateLicensed("VoiceAlertsOnLargeTrades")
@RuntimeTagOne
public class Layer1ApiLargeTradesAlerter implements Layer1ApiAdminAdapter, Layer1ApiDataAdapter, Layer1ApiFinishable,
        Layer1ApiInstrumentAdapter, Layer1ApiInstrumentSpecificEnabledStateProvider, Layer1CustomPanelsGetter,
        Layer1Descripted, Layer1ConfigSettingsInterface {

    private Layer1ApiProvider provider;
    /**
     * Guards settingsCache and every settingsAccess call made through getSettings and
     * saveSettings.
     */
    private Object lock = new Object();
    /**
     * Holds one settings instance per alias, so GUI edits are seen by onTrade without reloading;
     * finish empties it.
     */
    private Map<String, LargeTradesAlerterIndicatorSettings> settingsCache = new HashMap<>();
    /**
     * Pending alerts, guarded by synchronizing on the deque itself; onTrade keeps it at no more
     * than four entries.
     */
    private Deque<Layer1ApiSoundAlertMessage> alertQueue = new LinkedList<>();
    /**
     * True from the moment an alert is sent until its status callback reports DONE, so only one
     * alert plays at a time.
     */
    private boolean alertPlaying = false;
    /**
     * One worker thread, so speech synthesis and queue insertion happen in the order trades
     * arrive; its task queue is unbounded, and onTrade's tasks drop themselves under load instead.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
    new LinkedBlockingQueue<Runnable>());
    private SettingsAccess settingsAccess;
    /**
     * Gates sending alerts, the test button and whether the panels are enabled.
     */
    private transient boolean chainReady;
    /**
     * Maps alias to size multiplier. It is concurrent because instrument callbacks write it while
     * the GUI and the worker thread read it.
     */
    private Map<String, Double> sizeMultipliers = new ConcurrentHashMap<>();

    public Layer1ApiLargeTradesAlerter(Layer1ApiProvider provider) {
        this.provider = provider;
        // Registers this object with the provider so the adapter callbacks it implements are
        // delivered.
        ListenableHelper.addListeners(provider, this);
    }

    @Override
    public void onUserMessage(Object data) {
        // Uses exact class equality, so subclasses of the chain-created message are not matched.
        if(data.getClass() == UserMessageLayersChainCreatedTargeted.class) {
            UserMessageLayersChainCreatedTargeted event = (UserMessageLayersChainCreatedTargeted)data;
            // Only a chain created for this class marks the alerter as ready.
            if(event.targetClass == getClass()) {
                chainReady = true;
            }
        }
    }

    @Override
    public void finish() {
        // After this, processQueue discards anything queued, and the next getSettings call reloads
        // from settingsAccess.
        chainReady = false;
        settingsCache.clear();
    }

    @Override
    public String getDescription() {
        return "Generates voice alerts for trades exceeding given size. For more information <a href='"
                + "https://www.docs.example/api/v1/redirect/" + "studies/large-trades-alerter' style=\"color: #FFFFFF\">click here</a>.";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StrategyPanel[] getCustomGuiFor(String alias, String indicatorFullName) {
        // This is the cached instance, so every setter called on it below changes what onTrade
        // reads.
        LargeTradesAlerterIndicatorSettings settings = getSettings(alias);
        // The panels are always built but are greyed out when the chain is not ready or the
        // strategy is off for this alias.
        boolean guiEnabled = chainReady && settings.isEnabled();
        StrategyPanel templatePanel = new StrategyPanel("Voice alerts");
        templatePanel.setLayout(new GridBagLayout());
        JTextField textField = new JTextField(settings.getVoiceMessageTemplate());
        JLabel exampleMessageLabel = new JLabel("");
        // Saves the template on every edit and redraws the preview. The preview uses a raw size of
        // 15 shown in display units (multiplier 10 gives "1.5") and always the buy side.
        Runnable updateExampleLabel = () -> {
            String enteredTemplate = textField.getText();
            settings.setVoiceMessageTemplate(enteredTemplate);
            saveSettings(alias, settings);
            String exampleMessage = buildVoiceMessage(enteredTemplate, alias, true, ThreadUtils
                    .formatNumber(15 / getSizeMultiplier(alias)));
            exampleMessageLabel.setText("Example: " + exampleMessage);
        };
        DocumentListener listener = new DocumentListener() {
            @Override
            public final void removeUpdate(DocumentEvent event) {
                refresh();
            }

            @Override
            public final void insertUpdate(DocumentEvent event) {
                refresh();
            }

            @Override
            public final void changedUpdate(DocumentEvent event) {
                refresh();
            }

            private void refresh() {
                updateExampleLabel.run();
            }
        };

        textField.getDocument().addDocumentListener(listener);
        // Runs once so the preview is filled before the user types anything.
        updateExampleLabel.run();

        JButton resetTemplateButton = new JButton("RESET");
        resetTemplateButton.addActionListener(e -> {
            // Setting the text fires the document listener, which also saves the restored default
            // template.
            textField.setText("Trade $INSTRUMENT $SIDE $SIZE");
            updateExampleLabel.run();
        });

        PopupButton helpButton = new PopupButton(
                "?",
                "<html>" +
                "Voice message template<br>" +
                "$INSTRUMENT - instrument name<br>" +
                "$SIDE - side, bid ask or nothing if both bids and asks were aggregated<br>" +
                "$SIZE - volume traded" +
                "</html>"
        );

        JButton testAlertButton = new JButton("Test alert");
        // Sends straight to the provider, bypassing alertQueue and alertPlaying, with a status
        // callback that does nothing. The spoken text is the whole label, including its "Example:
        // " prefix.
        testAlertButton.addActionListener(e -> {
            if(chainReady) {
                String message = exampleMessageLabel.getText();
                byte[] sound = SoundSynthHelper.synthesize(message);
                Layer1ApiSoundAlertMessage alert = new Layer1ApiSoundAlertMessage(
                        sound, "Test alert(" + message + ")", 1L, null,
                        (alias1, status) -> {}, Layer1ApiLargeTradesAlerter.class, alias
                );
                provider.sendUserMessage(alert);
            }
        });

        // Row 0 holds the text field in column 0, help in column 1 and reset in column 2. Row 1
        // holds the preview spanning columns 0–1 and the test button in column 2.
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 0;
        constraints.gridwidth = 1;
        constraints.anchor = GridBagConstraints.EAST;
        constraints.insets = new Insets(5, 5, 5, 5);
        constraints.gridwidth = 1;
        constraints.weightx = 1;
        templatePanel.add(textField, constraints);
        constraints.weightx = 0;
        constraints.gridy++;
        constraints.gridwidth = 2;
        templatePanel.add(exampleMessageLabel, constraints);
        constraints.gridx += 2;
        constraints.gridwidth = 1;
        templatePanel.add(testAlertButton, constraints);
        constraints.gridy--;
        templatePanel.add(resetTemplateButton, constraints);
        constraints.gridx--;
        templatePanel.add(helpButton, constraints);

        StrategyPanel minSizePanel = new StrategyPanel("Voice alerts filter");
        JLabel minSizeLabel = new JLabel("Min trade size:");
        JButton applyTresholdButton = new JButton("APPLY");
        applyTresholdButton.setEnabled(false);
        // Displayed sizes are raw sizes divided by the multiplier: a stored minimum of 37 with
        // multiplier 10 shows as 3.7. The spinner's lower bound and step of 1/multiplier equal one
        // raw unit.
        double initialValue = ThreadUtils.roundToMultiplier(settings.getMinSize() / getSizeMultiplier(alias), getSizeMultiplier(alias));
        JSpinner spinner = new JSpinner(
                new SpinnerNumberModel(initialValue, 1 / getSizeMultiplier(alias), 1e6, 1 / getSizeMultiplier(alias)));
        spinner.setEditor(
                new JSpinner.NumberEditor(spinner, ThreadUtils.getDecimalFormat(getSizeMultiplier(alias)).toPattern()));
        // Converts back to raw units: 3.7 × 10 gives about 37.000000000000004, and Math.round
        // makes that 37. The value is saved at once, so APPLY has nothing pending and is disabled.
        spinner.addChangeListener(event -> {
            double curValue = (double) spinner.getModel().getValue();
            settings.setMinSize((int) Math.round(curValue * getSizeMultiplier(alias)));
            saveSettings(alias, settings);
            applyTresholdButton.setEnabled(false);
        });

        JFormattedTextField textEditor = ((JSpinner.DefaultEditor)spinner.getEditor()).getTextField();
        // Enables APPLY only while the typed text parses as a number that differs from the stored
        // minimum, formatted the same way the display formats it.
        textEditor.addCaretListener(new CaretListener() {

            @Override
            public final void caretUpdate(CaretEvent e) {
                String currentValue = textEditor.getText();
                StringBuilder refinedValue = new StringBuilder();
                for(char ch: currentValue.toCharArray()) {
                    // Removes no-break spaces before parsing, since Double.parseDouble rejects
                    // them.
                    if(ch != '\u00A0') {
                        refinedValue.append(ch);
                    }
                }
                String refinedCurrentValue = refinedValue.toString();
                // Empty text leaves the button state as it was.
                if(refinedCurrentValue.isEmpty())
                    return;

                try {
                    Double.parseDouble(refinedCurrentValue);
                    boolean needToEnable = !refinedCurrentValue.equals(
                        ThreadUtils.formatNumber(settings.getMinSize() / getSizeMultiplier(alias)));
                    applyTresholdButton.setEnabled(needToEnable);
                } catch(Exception exception) {
                    // Any text that does not parse disables APPLY.
                    applyTresholdButton.setEnabled(false);
                }
            }
        });

        minSizePanel.setLayout(new GridBagLayout());
        constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 0;
        constraints.gridwidth = 1;
        constraints.anchor = GridBagConstraints.EAST;
        constraints.insets = new Insets(5, 5, 5, 5);
        minSizePanel.add(minSizeLabel, constraints);
        // gridx is advanced twice, leaving column 1 empty. The label sits in column 0, the spinner
        // in column 2 and APPLY in column 3.
        constraints.gridx++;
        constraints.weightx = 1.0;
        constraints.gridx++;
        minSizePanel.add(spinner, constraints);
        constraints.weightx = 0;
        constraints.gridx++;
        minSizePanel.add(applyTresholdButton, constraints);

        StrategyPanel[] strategyPanels = new StrategyPanel[] { templatePanel, minSizePanel };

        // Disables every component in both panels at once.
        if(!guiEnabled) {
            for(StrategyPanel panel : strategyPanels) {
                GuiUtils.setPanelEnabled(panel, false);
            }
        }

        return strategyPanels;
    }

    /**
     * Called with the alias. Before onInstrumentAdded, or after removal, it returns 1.0, so sizes
     * appear in raw units.
     */
    private double getSizeMultiplier(String indicatorFullName) {
        return sizeMultipliers.getOrDefault(indicatorFullName, 1.0);
    }

    private void saveSettings(String alias, LargeTradesAlerterIndicatorSettings newSettings) {
        synchronized(lock) {
            // The name "Large trades alert" must match the one getSettings reads, or saved values
            // would not be found again.
            this.settingsAccess.setSettings(alias, "Large trades alert", newSettings, newSettings.getClass());
        }
    }

    /**
     * Returns the same instance on every call for an alias until finish clears the cache.
     * settingsAccess must already be set.
     */
    private LargeTradesAlerterIndicatorSettings getSettings(String alias) {
        synchronized(lock) {
            LargeTradesAlerterIndicatorSettings settings = settingsCache.get(alias);
            if(settings == null) {
                settings = settingsAccess.getSettings(alias, "Large trades alert", LargeTradesAlerterIndicatorSettings.class);
                settingsCache.put(alias, settings);
            }
            return settings;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void acceptSettingsInterface(SettingsAccess settingsAccess) {
        this.settingsAccess = settingsAccess;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onTrade(String alias, double price, int size, TradeInfo tradeInfo) {
        LargeTradesAlerterIndicatorSettings settings = getSettings(alias);
        // The comparison is strict: with a minimum of 37, a trade of 37 stays silent and a trade
        // of 38 alerts.
        if(size > settings.getMinSize() && settings.isEnabled()) {
            executor.execute(() -> {
                // Runs on the worker thread. If more than three further tasks are waiting, this
                // trade is skipped, which limits the backlog during bursts.
                if(executor.getQueue().size() > 3)
                    return;
                String message = buildVoiceMessage(settings.getVoiceMessageTemplate(), alias,
                        tradeInfo.isBidAggressor, ThreadUtils.formatNumber(size / getSizeMultiplier(alias)));
                byte[] alertBytes = SoundSynthHelper.synthesize(message);
                Layer1ApiSoundAlertMessage soundMessage = new Layer1ApiSoundAlertMessage(
                        alertBytes, message, 1L,
                        null, (alias1, status) -> {
                            if(status == Layer1ApiSoundAlertMessage.SoundAlertStatus.DONE) {
                                alertPlaying = false;
                                processQueue();
                            }
                        }, Layer1ApiLargeTradesAlerter.class, alias);
                synchronized(alertQueue) {
                    // With four entries already queued, the most recently added one is dropped
                    // before the new one is appended. The oldest alerts are kept, and the queue
                    // never exceeds four.
                    if(alertQueue.size() > 3) {
                        alertQueue.removeLast();
                    }
                    alertQueue.add(soundMessage);
                    // Calling this inside the block is fine because Java monitors are reentrant.
                    processQueue();
                }
            });
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onInstrumentAdded(String alias, InstrumentInfo instrumentInfo) {
        // Every size conversion for this alias, in both directions, uses this multiplier from now
        // on.
        double sizeMultiplier = instrumentInfo.sizeMultiplier;
        sizeMultipliers.put(alias, sizeMultiplier);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onInstrumentRemoved(String alias) {
        sizeMultipliers.remove(alias);
    }

    /**
     * Sends at most one alert per call. If the chain is not ready, it clears the whole queue
     * instead of keeping alerts for later.
     */
    private void processQueue() {
        synchronized(alertQueue) {
            if(alertPlaying || alertQueue.isEmpty())
                return;
            if(chainReady) {
                Layer1ApiSoundAlertMessage soundMessage = alertQueue.poll();
                provider.sendUserMessage(soundMessage);
                alertPlaying = true;
            } else {
                alertQueue.clear();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStrategyCheckboxEnabled(String alias, boolean isEnabled) {
        // Both getSettings calls return the same cached instance, so the changed flag is the one
        // that gets saved.
        getSettings(alias).setEnabled(isEnabled);
        saveSettings(alias, getSettings(alias));
        // On disable, alerts for this alias whose metadata equals the alias are removed from the
        // local queue. The provider is also asked to cancel matching alerts it already holds.
        if(!isEnabled) {
            String strategyName = alias;
            Layer1ApiLargeTradesAlerter alerter = this;
            Layer1ApiSoundAlertCancelMessage.Layer1ApiSoundMessagesFilter filter = new Layer1ApiSoundAlertCancelMessage.Layer1ApiSoundMessagesFilter() {
                @Override
                public final boolean shouldCancelMessage(Layer1ApiSoundAlertMessage message) {
                    if(strategyName.equals(message.metadata)) {
                        return true;
                    }
                    return false;
                }
            };
            synchronized(alerter.alertQueue) {
                Iterator<Layer1ApiSoundAlertMessage> iterator = alerter.alertQueue.iterator();
                while(iterator.hasNext()) {
                    if(filter.shouldCancelMessage(iterator.next())) {
                        iterator.remove();
                    }
                }
            }
            // Sent from a separate thread so this callback returns without waiting for the cancel
            // message to be handled.
            new Thread(() -> alerter.provider.sendUserMessage(
                    new Layer1ApiSoundAlertCancelMessage(Layer1ApiLargeTradesAlerter.class, filter)))
            .start();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isStrategyEnabled(String alias) {
        // Reads the cached settings, loading them on first use.
        return getSettings(alias).isEnabled();
    }

    /**
     * A null isBuy gives an empty side. Only the instrument name is escaped with quoteReplacement,
     * so a '$' or backslash in it stays literal. For example, "Trade $INSTRUMENT $SIDE $SIZE" with
     * "ABC", true and "1.5" gives "Trade ABC buy 1.5".
     */
    private static String buildVoiceMessage(String template, String instrumentName, Boolean isBuy, String size) {
        String side = isBuy == null ? "" : isBuy ? "buy" : "sell";
        String result = template.replaceAll(Pattern.quote("$INSTRUMENT"),
                Matcher.quoteReplacement(instrumentName == null ? "" : instrumentName))
                .replaceAll(Pattern.quote("$SIDE"), side).replaceAll(Pattern.quote("$SIZE"), size);
        return result;
    }
}
