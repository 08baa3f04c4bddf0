package velox.bookmap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import velox.api.layer0.annotations.Layer0DateLicensed;
import velox.api.layer0.annotations.Layer0LiveModule;
import velox.api.layer0.annotations.Layer0ReplayModule;
import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.annotations.Layer1Attachable;
import velox.api.layer1.annotations.Layer1Injectable;
import velox.api.layer1.annotations.Layer1StrategyDateLicensed;
import velox.api.layer1.data.ProviderType;

/**
 * Loads the modules of a jar written against the program's API (Main's {@code --module JAR}). Each class carrying a
 * module annotation is loaded by a {@link CompatClassLoader} of its own, with the class as entry point: a class built
 * for an older API version ({@code @Layer1ApiVersion}, none = version 0) has its calls and classes rewritten. Then
 * <ul>
 * <li>{@link Layer0LiveModule}: a registration in {@link MultiplatformProvider#providerRegistrations}, connectable as
 * the external provider type of its index ({@code EXTERNAL_0}, ...);</li>
 * <li>{@link Layer0ReplayModule}: a decoder module of {@link FileDecoderFactory}, tried first on a replayed file;</li>
 * <li>add-ons ({@link Layer1Attachable}, {@link Layer1Injectable}, {@link Layer1StrategyDateLicensed}): loaded by
 * {@link AddonHost} after its built-in ones, the licence refused the same way.</li>
 * </ul>
 * A live or replay module with {@link Layer0DateLicensed} is refused: no licence can be had here. Each loader is
 * registered with {@link ExceptionHandlerRegistry}: an uncaught exception thrown from a module's code is reported as
 * the module's and does not go on to the default handler.
 */
public class ModuleJarLoader {

    /** Add-on classes of the loaded jars. */
    public static final List<Class<?>> addonModules = new CopyOnWriteArrayList<>();

    private static final List<String> MODULE_ANNOTATIONS = Stream.of(Layer0LiveModule.class, Layer0ReplayModule.class,
            Layer1Attachable.class, Layer1Injectable.class, Layer1StrategyDateLicensed.class)
            .map(Type::getDescriptor).collect(Collectors.toList());

    private static boolean exceptionHandlerJoined = false;

    /** Loads the modules of the jar; one line per module goes to out. */
    @SuppressWarnings("unchecked")
    public static void load(File jar, Consumer<String> out) throws IOException {
        URL[] urls = {jar.toURI().toURL()};
        for (String className : moduleClassNames(jar)) {
            CompatClassLoader loader = new CompatClassLoader(urls, ModuleJarLoader.class.getClassLoader(), className);
            Class<?> moduleClass;
            try {
                moduleClass = loader.loadClass(className);
            } catch (ClassNotFoundException e) {
                throw new IOException("Can't load module " + className, e);
            }
            String describe = className + ", API version " + VersionUtils.getApiVersion(moduleClass).getNumericValue();
            Layer0LiveModule live = moduleClass.getAnnotation(Layer0LiveModule.class);
            boolean replay = moduleClass.getAnnotation(Layer0ReplayModule.class) != null;
            Layer0DateLicensed licence = AddonHost.licenceOf(moduleClass, Layer0DateLicensed.class);
            if (licence != null && (live != null || replay)) {
                out.accept("module refused " + describe + ": needs a licence until " + licence.value());
                loader.close();
                continue;
            }
            ExceptionHandlerRegistry.getInstance().register(loader, e -> {
                out.accept("module error " + className + ": " + e);
                return true;
            });
            if (live != null) {
                int index = MultiplatformProvider.providerRegistrations.size();
                ProviderType type = Arrays.stream(ProviderType.values()).filter(t -> t.getExternalIndex() == index)
                        .findFirst().orElseThrow(() -> new IOException("No external provider type left for " + className));
                MultiplatformProvider.providerRegistrations.add(
                        new MultiplatformProvider.ProviderRegistration((Class<? extends Layer1ApiProvider>) moduleClass, true));
                out.accept("module live " + type + " " + (live.fullName().isEmpty() ? moduleClass.getSimpleName() : live.fullName())
                        + " (" + describe + ")");
            } else if (replay) {
                FileDecoderFactory.decoderModules.add((Class<? extends Layer1ApiProvider>) moduleClass);
                out.accept("module replay (" + describe + ")");
            } else {
                addonModules.add(moduleClass);
                out.accept("module add-on (" + describe + ")");
            }
        }
        joinExceptionHandler();
    }

    /** The classes of the jar that carry a module annotation (read without loading them), by name. */
    private static List<String> moduleClassNames(File jar) throws IOException {
        List<String> names = new ArrayList<>();
        try (JarFile file = new JarFile(jar)) {
            for (JarEntry entry : Collections.list(file.entries())) {
                if (!entry.getName().endsWith(".class")) {
                    continue;
                }
                boolean[] module = {false};
                try (InputStream in = file.getInputStream(entry)) {
                    new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                        @Override
                        public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                            module[0] |= MODULE_ANNOTATIONS.contains(descriptor);
                            return null;
                        }
                    }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                }
                if (module[0]) {
                    names.add(entry.getName().substring(0, entry.getName().length() - ".class".length()).replace('/', '.'));
                }
            }
        }
        Collections.sort(names);
        return names;
    }

    /** Uncaught exceptions (also those MP's rethrower passes on) go first to the handler of the module they come from. */
    private static synchronized void joinExceptionHandler() {
        if (exceptionHandlerJoined) {
            return;
        }
        exceptionHandlerJoined = true;
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            for (Throwable cause = e; cause != null; cause = cause.getCause()) {
                try {
                    if (ExceptionHandlerRegistry.getInstance().handles(cause)) {
                        return;
                    }
                } catch (ClassNotFoundException notModule) {
                    // a frame of a class that neither the program nor a module loader knows
                }
            }
            if (previous != null) {
                previous.uncaughtException(thread, e);
            } else {
                System.err.print("Exception in thread \"" + thread.getName() + "\" ");
                e.printStackTrace();
            }
        });
    }
}
