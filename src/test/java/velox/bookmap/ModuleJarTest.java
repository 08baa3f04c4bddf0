package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.objectweb.asm.Opcodes.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;

import velox.api.layer0.annotations.Layer0LiveModule;
import velox.api.layer1.Layer1ApiBasicListenable;
import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeatures;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeaturesBuilder;
import velox.api.layer1.data.LoginData;
import velox.api.layer1.data.OrderSendParameters;
import velox.api.layer1.data.OrderUpdateParameters;
import velox.api.layer1.data.SubscribeInfo;
import velox.api.layer1.data.TradeInfo;

class ModuleJarTest {

    /** The feed the module class of the jar extends: on subscribe, the instrument and one trade. */
    public static class Feed extends Layer1ApiBasicListenable implements Layer1ApiProvider {
        public void login(LoginData loginData) {
            adminListeners.forEach(l -> l.onLoginSuccessful());
        }

        public void subscribe(SubscribeInfo info) {
            instrumentListeners.forEach(l -> l.onInstrumentAdded(info.symbol, new InstrumentInfo(info.symbol, "", "", 1, 1, "", true)));
            dataListeners.forEach(l -> l.onTrade(info.symbol, 100, 2, new TradeInfo(false, true)));
        }

        public void unsubscribe(String alias) {
        }

        public Layer1ApiProviderSupportedFeatures getSupportedFeatures() {
            return new Layer1ApiProviderSupportedFeaturesBuilder().build();
        }

        public String formatPrice(String alias, double price) {
            return "" + price;
        }

        public long getCurrentTime() {
            return System.currentTimeMillis() * 1_000_000;
        }

        public String getSource() {
            return "test";
        }

        public Object sendUserMessage(Object data) {
            return null;
        }

        public void sendOrder(OrderSendParameters parameters) {
        }

        public void updateOrder(OrderUpdateParameters parameters) {
        }

        public void close() {
        }
    }

    @TempDir
    Path folder;

    /**
     * A jar holding mod.OldFeed, a live module of API version 0 (no @Layer1ApiVersion) extending {@link Feed}: its
     * getSupportedFeatures calls the builder's old setTradingVia(ProviderType)V, which the builder no longer has.
     */
    private URL[] oldVersionJar() throws Exception {
        String builder = "velox/api/layer1/data/Layer1ApiProviderSupportedFeaturesBuilder";
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        cw.visit(V1_8, ACC_PUBLIC, "mod/OldFeed", null, Type.getInternalName(Feed.class), null);
        cw.visitAnnotation(Type.getDescriptor(Layer0LiveModule.class), true).visitEnd();
        MethodVisitor init = cw.visitMethod(ACC_PUBLIC, "<init>", "()V", null, null);
        init.visitVarInsn(ALOAD, 0);
        init.visitMethodInsn(INVOKESPECIAL, Type.getInternalName(Feed.class), "<init>", "()V", false);
        init.visitInsn(RETURN);
        init.visitMaxs(0, 0);
        MethodVisitor m = cw.visitMethod(ACC_PUBLIC, "getSupportedFeatures",
                "()Lvelox/api/layer1/data/Layer1ApiProviderSupportedFeatures;", null, null);
        m.visitTypeInsn(NEW, builder);
        m.visitInsn(DUP);
        m.visitMethodInsn(INVOKESPECIAL, builder, "<init>", "()V", false);
        m.visitInsn(DUP);
        m.visitFieldInsn(GETSTATIC, "velox/api/layer1/data/ProviderType", "VE", "Lvelox/api/layer1/data/ProviderType;");
        m.visitMethodInsn(INVOKEVIRTUAL, builder, "setTradingVia", "(Lvelox/api/layer1/data/ProviderType;)V", false);
        m.visitMethodInsn(INVOKEVIRTUAL, builder, "build", "()Lvelox/api/layer1/data/Layer1ApiProviderSupportedFeatures;", false);
        m.visitInsn(ARETURN);
        m.visitMaxs(0, 0);
        Path jar = folder.resolve("old-module.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new JarEntry("mod/OldFeed.class"));
            out.write(cw.toByteArray());
        }
        return new URL[] {jar.toUri().toURL()};
    }

    @Test
    void classLoaderRewritesOldVersionCall() throws Exception {
        URL[] jar = oldVersionJar();
        try (URLClassLoader plain = new URLClassLoader(jar, getClass().getClassLoader())) {
            Layer1ApiProvider unchanged = (Layer1ApiProvider) plain.loadClass("mod.OldFeed").getConstructor().newInstance();
            assertThrows(NoSuchMethodError.class, unchanged::getSupportedFeatures);
        }
        try (CompatClassLoader loader = new CompatClassLoader(jar, getClass().getClassLoader(), "mod.OldFeed")) {
            Layer1ApiProvider rewritten = (Layer1ApiProvider) loader.loadClass("mod.OldFeed").getConstructor().newInstance();
            assertNotNull(rewritten.getSupportedFeatures());
        }
    }

    @Test
    void registeredExternalProviderConnectsThroughProviderFactory() throws Exception {
        AppConfig.dataFolder = folder;
        List<String> loaded = new ArrayList<>();
        int registrations = MultiplatformProvider.providerRegistrations.size();
        ModuleJarLoader.load(new java.io.File(oldVersionJar()[0].toURI()), loaded::add);
        String type = "EXTERNAL_" + registrations;
        try {
            assertTrue(loaded.contains("module live " + type + " OldFeed (mod.OldFeed, API version 0)"), loaded.toString());
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            PipedWriter writer = new PipedWriter();
            BufferedReader reader = new BufferedReader(new PipedReader(writer));
            Main main = new Main(new MultiplatformProvider(), new PrintStream(output, true));
            Thread runner = new Thread(() -> {
                try {
                    main.run(reader);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            runner.start();
            PrintWriter commands = new PrintWriter(writer, true);
            commands.println("connect " + type);
            commands.println("subscribe " + type + " ES");
            for (int i = 0; i < 200 && !output.toString().contains("trade ES@" + type + " 100.0 2"); i++) {
                Thread.sleep(50);
            }
            commands.println("quit");
            runner.join(10000);
            assertTrue(output.toString().contains("instrument added ES@" + type), output + "\n" + loaded);
            assertTrue(output.toString().contains("trade ES@" + type + " 100.0 2"), output.toString());
        } finally {
            MultiplatformProvider.providerRegistrations.remove(registrations);
        }
    }
}
