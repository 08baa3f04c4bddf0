/*
 * Loads classes from the given URLs and rewrites their bytecode with ASM according to an API
 * version read from a marker class. findClass passes each class through ClassNameRemapper, which
 * substitutes replacement class names found by mapClassName, and through MethodCallVisitor, which
 * lets every call rewriter edit each method call. Both report into one changed flag, and that flag
 * decides whether a warning is logged.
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

public final class VersionRemappingClassLoader
    extends URLClassLoader {

  final class MethodCallVisitor
      extends MethodVisitor {

    private final ClassNameRemapper remapper;

    private MethodCallVisitor(int api, MethodVisitor mv, ClassNameRemapper remapper) {
      super(api, mv);
      this.remapper = remapper;
    }

    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
      MethodCallInfo info = new MethodCallInfo(opcode, owner, name, desc, itf);
      MethodCallInfo oldInfo = new MethodCallInfo(info);
      for (CallRewriter editor : editors) {
        editor.rewriteCall(info);
      }
      remapper.changed |= !oldInfo.equals(info);
      super.visitMethodInsn(info.opcode, info.owner, info.name, info.descriptor, info.isInterface);
    }
  }

  final class ClassNameRemapper
      extends Remapper {

    /**
     * True only while a method descriptor is being mapped, so map can tell descriptor positions
     * apart from other references. The finally block resets it even if mapping throws.
     */
    private boolean inDescriptor = false;
    boolean changed = false;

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
    public String mapMethodDesc(String desc) {
      try {
        inDescriptor = true;
        return super.mapMethodDesc(desc);
      } finally {
        inDescriptor = false;
      }
    }

    @Override
    public String map(String type) {
      // Replacement names are looked up before delegating to the base remapper, and any difference
      // sets the class's changed flag.
      String mappedType = mapClassName(type, inDescriptor);
      changed |= !StringUtils.equals(type, mappedType);
      return super.map(mappedType);
    }

  }

  /**
   * Keyed by both the descriptor flag and the class name, since a class may be replaced in
   * references but kept in descriptors.
   */
  private final Map<String, String> remapCache = new ConcurrentHashMap<>();
  private final Layer1ApiVersionValue version;
  private final ClassLoader parent;
  private final ArrayList<CallRewriter> editors;

  public VersionRemappingClassLoader(URL[] urls, ClassLoader parent, String marker) {
    super(urls, parent);
    this.parent = parent;
    // A short-lived loader over the same URLs reads the marker class, so detecting the version
    // does not define that class in this loader. The temporary loader is closed when the try block
    // ends.
    try (URLClassLoader tempLoader = new URLClassLoader(urls, parent)) {
      version = VersionUtils.getApiVersion(tempLoader.loadClass(marker));
      editors = CompatRemapperFactory.createRemappers(version);
    } catch (IOException | ClassNotFoundException ex) {
      throw new IllegalArgumentException("Failed to detect version based on entry point " + marker, ex);
    }
  }

  public boolean isLoaded(String name) {
    return findLoadedClass(name) != null;
  }

  @Override
  protected Class<?> findClass(String name) throws ClassNotFoundException {
    Class<?> clazz = null;
    try (InputStream in = getClassStream(name)) {
      if (in != null) {
        byte[] sourceBytes = IOUtils.toByteArray(in);
        final ClassReader rc = new ClassReader(sourceBytes);
        // With flags 0 the writer recomputes neither frames nor stack sizes, so every rewrite must
        // keep the operand stack shape intact.
        final ClassWriter wc = new ClassWriter(rc, 0);
        ClassNameRemapper remapper = new ClassNameRemapper();
        rc.accept(new ClassRemapper(wc, remapper) {
          @Override
          public MethodVisitor visitMethod(int access, String name, String desc, String signature,
              String[] exceptions) {
            MethodVisitor methodVisitor = super.visitMethod(access, name, desc, signature, exceptions);
            return new MethodCallVisitor(api, methodVisitor, remapper);
          }
        }, 0);
        Pair<byte[], Boolean> pair = new ImmutablePair<>(wc.toByteArray(), remapper.changed);
        byte[] newBytes = pair.getLeft();
        if (pair.getRight()) {
          Log.warn("Class " + name + " was edited by compatibility system (uses API version "
              + version.getNumericValue() + ")");
        }
        clazz = defineClass(name, newBytes, 0, newBytes.length);
      }
    } catch (IOException ex) {
      throw new ClassNotFoundException(name, ex);
    }
    // When no class file resource was found, the superclass's standard URL lookup takes over.
    if (clazz == null) {
      clazz = super.findClass(name);
    }
    return clazz;
  }

  private InputStream getClassStream(String name) {
    String resourceName = name.replace('.', '/') + ".class";
    return getResourceAsStream(resourceName);
  }

  private String mapClassName(String className, boolean isDescription) {
    // Names outside velox/ and names that already point at a replacement are returned unchanged
    // and are not cached.
    if (className == null || !className.startsWith("velox/")
        || className.startsWith("velox/compat/classreplace/v")) {
      return className;
    }
    String cacheKey = isDescription + "-" + className;
    String mappedName = remapCache.get(cacheKey);
    if (mappedName == null) {
      int highestVersion = Layer1ApiVersionValue.getHighestVersion().getNumericValue();
      int usedVersion = version.getNumericValue();
      String shortName = className.substring("velox/".length());
      // Tries versions from the one in use up to, but not including, the highest, and stops at the
      // first hit. With used 3 and highest 5, velox/api/Foo tries
      // velox/compat/classreplace/v3/api/Foo and then v4/api/Foo. If used is not below highest,
      // nothing is tried.
      for (int i = usedVersion; i < highestVersion && mappedName == null; i++) {
        String testClassName = "velox/compat/classreplace/v" + i + "/" + shortName;
        try (InputStream in = getClassStream(testClassName)) {
          if (in != null) {
            // The replacement is loaded through the parent loader so its annotation can be read.
            Class<?> clazz = parent.loadClass(testClassName.replace('/', '.'));
            CompatReplaceable annotation = clazz.getAnnotation(CompatReplaceable.class);
            // Outside descriptors any replacement is used. Inside descriptors only one without the
            // annotation, or with forceReplace set, is used.
            if (annotation == null || annotation.forceReplace() || !isDescription) {
              mappedName = testClassName;
            }
          }
        } catch (IOException | ClassNotFoundException ex) {
          throw new IllegalStateException(ex);
        }
      }
      // A miss caches the original name, so later lookups skip the search.
      mappedName = ObjectUtils.firstNonNull(mappedName, className);
      remapCache.put(cacheKey, mappedName);
    }
    return mappedName;
  }

}
