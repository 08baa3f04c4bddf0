package velox.bookmap;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import velox.api.layer1.Layer1ApiAdvancedGeneratorCreator;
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

/**
 * Loads the program's add-on modules above a chain: injectable ones become layers of the chain, then comes the
 * {@link AddonHostLayer}, and each attachable one gets its own {@link TradingStrategyGuard} on top of it. A module
 * that needs a licence ({@link Layer1StrategyDateLicensed}) is refused: no licence can be had here. Classes of the
 * list that are not in the build are skipped.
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
    private final List<String> refused = new ArrayList<>();

    public AddonHost(Layer1ApiProvider provider, Path settingsFile, Consumer<String> out) {
        settings = new AddonSettingsStore(settingsFile);
        List<Class<?>> attachables = new ArrayList<>();
        for (String className : MODULES) {
            Class<?> moduleClass;
            try {
                moduleClass = Class.forName(className);
            } catch (ClassNotFoundException e) {
                continue;
            }
            Layer1StrategyDateLicensed licence = moduleClass.getAnnotation(Layer1StrategyDateLicensed.class);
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

    public void finish() {
        for (Object module : modules.values()) {
            if (module instanceof Layer1ApiFinishable) {
                ((Layer1ApiFinishable) module).finish();
            }
        }
    }
}
