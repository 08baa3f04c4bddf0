package velox.bookmap;

import java.awt.BorderLayout;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import velox.api.layer1.Layer1ApiAdvancedGeneratorCreator;
import velox.api.layer1.Layer1CustomPanelsGetter;
import velox.api.layer1.Layer1ApiFinishable;
import velox.api.layer1.Layer1ApiInstrumentSpecificEnabledStateProvider;
import velox.api.layer1.Layer1ApiListener;
import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.annotations.Layer1Attachable;
import velox.api.layer1.annotations.Layer1ChartControlVisbility;
import velox.api.layer1.annotations.Layer1Injectable;
import velox.api.layer1.annotations.Layer1StrategyDateLicensed;
import velox.api.layer1.annotations.Layer1StrategyName;
import velox.api.layer1.layers.Layer1ApiHftCalculator;
import velox.api.layer1.messages.UserMessageLayersChainCreatedTargeted;
import velox.api.layer1.settings.Layer1ConfigSettingsInterface;
import velox.gui.StrategyPanel;

/**
 * Loads the program's add-on modules above a chain: injectable ones become layers of the chain, then comes the
 * {@link AddonHostLayer}, and each attachable one gets its own {@link TradingStrategyGuard} on top of it. A module
 * that needs a licence ({@link Layer1StrategyDateLicensed}, on its class or a superclass) is refused: no licence can be
 * had here. Classes of the list that are not in the build are skipped.
 */
public class AddonHost {

    static final String[] MODULES = {
        "velox.api.layer1.layers.Layer1ApiHftCalculator",
        "velox.api.layer1.layers.Layer1ApiCvdIndicator",
        "velox.api.layer1.layers.Layer1ApiIcebergDisplayer",
        "velox.api.layer1.layers.Layer1ApiLargeTradesAlerter",
        "velox.api.layer1.layers.theoreticalaverage.Layer1ApiTheoreticalAveragePrice",
        "velox.api.layer1.correlationtracker.StrategyCorrelationTracker",
    };

    private final AddonSettingsStore settings;
    private final AddonHostLayer hostLayer;
    private final Map<String, Object> modules = new LinkedHashMap<>();
    /** open settings window -> builds its panels again (used on the event thread only) */
    private final Map<JFrame, Runnable> settingsWindows = new LinkedHashMap<>();
    private final List<String> refused = new ArrayList<>();

    public AddonHost(Layer1ApiProvider provider, Path settingsFile, Consumer<String> out) {
        settings = new AddonSettingsStore(settingsFile);
        List<Class<?>> attachables = new ArrayList<>();
        List<Class<?>> moduleClasses = new ArrayList<>();
        for (String className : MODULES) {
            try {
                moduleClasses.add(Class.forName(className));
            } catch (ClassNotFoundException e) {
                // not in the build: skipped
            }
        }
        moduleClasses.addAll(ModuleJarLoader.addonModules); // the add-ons of the module jars (Main's --module)
        for (Class<?> moduleClass : moduleClasses) {
            Layer1StrategyDateLicensed licence = licenceOf(moduleClass, Layer1StrategyDateLicensed.class);
            if (licence != null) {
                refused.add(nameOf(moduleClass) + ": needs a licence for " + licence.value());
                out.accept("add-on refused " + refused.get(refused.size() - 1));
            } else if (moduleClass.getAnnotation(Layer1Injectable.class) != null) {
                provider = (Layer1ApiProvider) create(moduleClass, provider);
                modules.put(nameOf(moduleClass), provider);
            } else if (moduleClass.getAnnotation(Layer1Attachable.class) != null) {
                attachables.add(moduleClass);
            }
        }
        hostLayer = new AddonHostLayer(provider, out);
        hostLayer.reloadGui = this::reloadSettings;
        for (Object module : modules.values()) {
            ((Layer1ApiListener) module).onUserMessage(new UserMessageLayersChainCreatedTargeted(module.getClass(), true));
        }
        for (Class<?> moduleClass : attachables) {
            attach(moduleClass);
        }
    }

    /** The top of the chain, for the listeners above the add-ons. */
    public Layer1ApiProvider chainTop() {
        return hostLayer;
    }

    /** Attaches a module as the host would once licensed (tests: the licence check itself stays in force). */
    Object attach(Class<?> moduleClass) {
        String name = nameOf(moduleClass);
        TradingStrategyGuard guard = new TradingStrategyGuard(hostLayer);
        Object module = create(moduleClass, guard);
        if (module instanceof Layer1ConfigSettingsInterface) {
            ((Layer1ConfigSettingsInterface) module).acceptSettingsInterface(settings);
        }
        modules.put(name, module);
        guard.onUserMessage(new UserMessageLayersChainCreatedTargeted(moduleClass, true));
        if (module instanceof Layer1ApiAdvancedGeneratorCreator) {
            ((Layer1ApiAdvancedGeneratorCreator) module).onAddGenerators();
        }
        return module;
    }

    private static Object create(Class<?> moduleClass, Layer1ApiProvider provider) {
        try {
            return moduleClass.getConstructor(Layer1ApiProvider.class).newInstance(provider);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Can't create add-on " + moduleClass.getName(), e);
        }
    }

    /** The licence the class or one of its superclasses needs (the annotation is not inherited), or null. */
    static <A extends Annotation> A licenceOf(Class<?> moduleClass, Class<A> licenceType) {
        for (Class<?> type = moduleClass; type != null; type = type.getSuperclass()) {
            A licence = type.getAnnotation(licenceType);
            if (licence != null) {
                return licence;
            }
        }
        return null;
    }

    private static String nameOf(Class<?> moduleClass) {
        Layer1StrategyName name = moduleClass.getAnnotation(Layer1StrategyName.class);
        return name == null ? moduleClass.getSimpleName() : name.value();
    }

    /** One line per loaded module and per refused one. */
    public List<String> list() {
        List<String> lines = new ArrayList<>();
        modules.keySet().forEach(name -> lines.add("add-on loaded " + name));
        refused.forEach(line -> lines.add("add-on refused " + line));
        return lines;
    }

    /**
     * Turns the module on or off for the instrument, where the module has a switch per instrument (or, with
     * {@link Layer1ChartControlVisbility}, the chart's visibility switch: setGlobalVisible(alias, visible)).
     */
    public void setEnabled(String name, String alias, boolean enabled) {
        Object module = modules.get(name);
        if (module == null) {
            throw new IllegalArgumentException("no add-on " + name + " loaded");
        }
        if (!(module instanceof Layer1ApiInstrumentSpecificEnabledStateProvider)) {
            if (module.getClass().getAnnotation(Layer1ChartControlVisbility.class) == null) {
                throw new IllegalArgumentException("add-on " + name + " has no switch per instrument");
            }
            try {
                module.getClass().getMethod("setGlobalVisible", String.class, boolean.class).invoke(module, alias, enabled);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Can't switch add-on " + name, e);
            }
            return;
        }
        ((Layer1ApiInstrumentSpecificEnabledStateProvider) module).onStrategyCheckboxEnabled(alias, enabled);
    }

    /** The entries of an instrument's menu that the loaded modules add. */
    public List<String> menuEntries() {
        return modules.containsKey("HFT calculator") ? List.of(Layer1ApiHftCalculator.INSTRUMENT_DROPDOWN_NAME)
                : List.of();
    }

    /** Chooses an entry of the instrument's menu: its request goes up the chain and comes back down by the echo. */
    public void selectMenuEntry(String alias, String entry) {
        if (!menuEntries().contains(entry)) {
            throw new IllegalArgumentException("no menu entry " + entry);
        }
        hostLayer.sendUserMessage(new ho(alias));
    }

    /** Opens a window holding the module's panels for the instrument (its getCustomGuiFor), and returns it. */
    public JFrame openSettings(String name, String alias) {
        Object module = modules.get(name);
        if (!(module instanceof Layer1CustomPanelsGetter)) {
            throw new IllegalArgumentException(module == null ? "no add-on " + name + " loaded" : "add-on " + name + " has no settings");
        }
        JFrame[] frame = new JFrame[1];
        try {
            SwingUtilities.invokeAndWait(() -> {
                StrategyPanel[] panels = ((Layer1CustomPanelsGetter) module).getCustomGuiFor(alias, name);
                if (panels == null || panels.length == 0) {
                    return;
                }
                JPanel content = new JPanel();
                content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
                fill(content, panels);
                frame[0] = new JFrame(name + " " + alias);
                settingsWindows.put(frame[0],
                        () -> fill(content, ((Layer1CustomPanelsGetter) module).getCustomGuiFor(alias, name)));
                frame[0].setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                frame[0].getContentPane().add(new JScrollPane(content), BorderLayout.CENTER);
                frame[0].pack();
                frame[0].setVisible(true);
            });
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Can't open the settings of " + name + ": " + e.getCause(), e.getCause());
        }
        if (frame[0] == null) {
            throw new IllegalArgumentException("add-on " + name + " has no settings for " + alias);
        }
        return frame[0];
    }

    private static void fill(JPanel content, StrategyPanel[] panels) {
        content.removeAll();
        for (StrategyPanel panel : panels) {
            content.add(panel);
        }
        content.revalidate();
        content.repaint();
    }

    /** Builds the panels of the open settings windows again, as an add-on asks (Layer1ApiUserMessageReloadStrategyGui). */
    private void reloadSettings() {
        SwingUtilities.invokeLater(() -> {
            settingsWindows.keySet().removeIf(frame -> !frame.isDisplayable());
            settingsWindows.values().forEach(Runnable::run);
        });
    }

    public void finish() {
        for (Object module : modules.values()) {
            if (module instanceof Layer1ApiFinishable) {
                ((Layer1ApiFinishable) module).finish();
            }
        }
    }
}
