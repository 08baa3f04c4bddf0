/*
 * Loads plugin classes from the given URLs and rewrites their bytecode with ASM so code built
 * against an older API version links against the current one. The constructor reads the API
 * version from the entry point class and builds one call remapper per version step up to the
 * highest. findClass runs each class's bytes through remapClass. There, NameRemapper swaps velox
 * type names for replacement classes, and InvocationRemapVisitor passes every method call through
 * the remappers. Both set NameRemapper's shared changed flag, which findClass uses to log edited
 * classes.
 */
package velox.bookmap;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

import velox.api.layer1.annotations.Layer1ApiVersionValue;
import velox.api.layer1.common.Log;

public class CompatClassLoader extends URLClassLoader {
    /**
     * Each call instruction goes through all version remappers in order, each seeing the previous
     * one's edits, before it is written out.
     */
    final class InvocationRemapVisitor extends MethodVisitor {
        private final NameRemapper nameRemapper;

        private InvocationRemapVisitor(int api, MethodVisitor mv, NameRemapper nameRemapper) {
            super(api, mv);
            this.nameRemapper = nameRemapper;
        }

        @Override
        public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
            MethodCallInfo methodInsnInfo = new MethodCallInfo(opcode, owner, name, descriptor, isInterface);
            MethodCallInfo sourceMethodInsnInfo = new MethodCallInfo(methodInsnInfo);

            for (InvocationRemapper r : remappers) {
                r.remap(methodInsnInfo);
            }

            // The untouched copy is compared with the edited call, so a rewrite by any remapper
            // marks the class as changed.
            if (!sourceMethodInsnInfo.equals(methodInsnInfo)) {
                nameRemapper.changed = true;
            }

            super.visitMethodInsn(methodInsnInfo.opcode, methodInsnInfo.owner, methodInsnInfo.name, methodInsnInfo.descriptor,
                    methodInsnInfo.isInterface);
        }
    }

    /**
     * One instance per transformed class: it records whether any name changed and whether mapping
     * is currently inside a method descriptor.
     */
    class NameRemapper extends Remapper {
        boolean changed = false;
        boolean inDescriptor = false;

        @Override
        public String mapMethodName(String owner, String name, String descriptor) {
            return super.mapMethodName(owner, name, descriptor);
        }

        @Override
        public String mapInvokeDynamicMethodName(String name, String descriptor) {
            return super.mapInvokeDynamicMethodName(name, descriptor);
        }

        @Override
        public String mapSignature(String signature, boolean typeSignature) {
            return super.mapSignature(signature, typeSignature);
        }

        @Override
        public String mapMethodDesc(String methodDescriptor) {
            try {
                // The flag holds only while the descriptor is mapped, and finally clears it even
                // on an exception, so names met later are not treated as descriptor parts.
                inDescriptor = true;
                return super.mapMethodDesc(methodDescriptor);
            } finally {
                inDescriptor = false;
            }
        }

        @Override
        public String map(String typeName) {
            String newName = remapClassName(typeName, inDescriptor);
            // Once any name differs, changed stays true for the rest of the class.
            changed = changed || !StringUtils.equals(typeName, newName);
            return super.map(newName);
        }
    }

    private final ClassLoader parentLoader;
    private final Layer1ApiVersionValue apiVersion;
    private final ArrayList<InvocationRemapper> remappers;

    /**
     * Keyed by the descriptor flag plus the class name, such as true-velox/a/B, because one name
     * can map differently inside and outside descriptors.
     */
    private final Map<String, String> remapCache = new ConcurrentHashMap<>();

    public CompatClassLoader(URL[] urls, ClassLoader parentClassLoader, String entryPoint) {
        super(urls, parentClassLoader);
        parentLoader = parentClassLoader;
        try {
            // A separate, closed-after-use loader reads the entry point's annotation, so the
            // version and thus the remappers are known before this loader defines any class.
            try (URLClassLoader detectorCL = new URLClassLoader(urls, parentClassLoader)) {
                Class<?> detectorClass = detectorCL.loadClass(entryPoint);
                apiVersion = VersionUtils.getApiVersion(detectorClass);
                remappers = CompatRemapperFactory.createRemappers(this.apiVersion);
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("Failed to detect version based on entry point " + entryPoint, e);
        }
    }

    public boolean isLoaded(String name) {
        return findLoadedClass(name) != null;
    }

    /**
     * A class whose .class resource is found is rewritten and defined here. Only when no stream is
     * found does the normal URLClassLoader lookup run, which throws ClassNotFoundException if it
     * fails too.
     */
    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        try {
            Class<?> result = null;

            try (InputStream in = getClassStream(name)) {
                if (in != null) {
                    Pair<byte[], Boolean> pair = remapClass(IOUtils.toByteArray(in));
                    byte[] array = pair.getLeft();
                    if (pair.getRight()) {
                        Log.warn("Class " + name + " was edited by compatibility system" + " (uses API version " +
                                apiVersion.getNumericValue() + ")");
                    }

                    result = defineClass(name, array, 0, array.length);
                }
            }

            if (result == null) {
                result = super.findClass(name);
            }

            return result;
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }

    private InputStream getClassStream(String name) {
        return getResourceAsStream(name.replace('.', '/') + ".class");
    }

    public Pair<byte[], Boolean> remapClass(byte[] input) throws IOException {
        ClassReader sourceClass = new ClassReader(input);

        // With flag 0, maximum stack sizes and frames are taken from the input rather than
        // recomputed, so a rewritten call must leave the operand stack unchanged.
        ClassWriter writer = new ClassWriter(sourceClass, 0);
        NameRemapper nameRemapper = new NameRemapper();

        ClassRemapper classRemapper = new ClassRemapper(writer, nameRemapper) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
                MethodVisitor superMV = super.visitMethod(access, name, desc, signature, exceptions);
                return new InvocationRemapVisitor(api, superMV, nameRemapper);
            }
        };

        sourceClass.accept(classRemapper, 0);

        byte[] result = writer.toByteArray();

        return new ImmutablePair<>(result, nameRemapper.changed);
    }

    // Replaces a velox class by its counterpart from the compat packages of the versions between the plugin's API version and the highest one
    private String remapClassName(String className, boolean isInDescriptor) {
        // Only velox names outside the replacement packages are candidates, so a replacement is
        // never replaced again; null and other names pass through.
        if (className != null && className.startsWith("velox/") && !className.startsWith("velox/compat/classreplace/v")) {
            String cacheKey = isInDescriptor + "-" + className;
            String result = remapCache.get(cacheKey);
            if (result == null) {
                int highestValue = Layer1ApiVersionValue.getHighestVersion().getNumericValue();
                int currentValue = apiVersion.getNumericValue();

                String subClass = className.substring("velox/".length());

                // The search runs upward from the plugin's version, stops at the first hit and
                // never searches the highest version itself. Example: version 0 with highest 2
                // tries velox/compat/classreplace/v0/x/Y for velox/x/Y, then v1.
                for (int i = currentValue; i < highestValue && result == null; i++) {
                    String prefixed = "velox/compat/classreplace/v" + i + "/" + subClass;
                    try (InputStream is = getClassStream(prefixed)) {
                        if (is != null) {
                            Class<?> cls = parentLoader.loadClass(prefixed.replace('/', '.'));
                            CompatAnnotation annotation = cls.getAnnotation(CompatAnnotation.class);
                            // A replacement marked allowCompat false is skipped only inside
                            // descriptors, and then the search goes on to the next version.
                            if (annotation == null || annotation.allowCompat() || !isInDescriptor) {
                                result = prefixed;
                            }
                        }
                    } catch (IOException | ClassNotFoundException e) {
                        throw new IllegalStateException(e);
                    }
                }

                // With no replacement the original name is cached as well, so each name and
                // context is searched once.
                result = ObjectUtils.firstNonNull(result, className);
                remapCache.put(cacheKey, result);
            }

            return result;
        }

        return className;
    }
}
