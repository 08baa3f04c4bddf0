/*
 * Picks the config directory once at class load and treats its parent as the base directory that
 * sound folders and relative paths resolve against.
 */
package velox.bookmap;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.lang3.SystemUtils;

public class AppPaths {

	public static final String configDir = defaultConfigDir();
	public static final boolean isX64 = !"x86".equals(System.getProperty("os.arch"));

	/**
	 * Must stay below configDir because static fields initialize in order; for example, config
	 * /opt/app gives base /opt.
	 */
	private static String baseDir = Paths.get(configDir).getParent().toString();

	public static String getBaseDir() {
		return baseDir;
	}

	public static String getSoundsDir() {
		return new File(baseDir, "Sounds").getAbsolutePath();
	}

	public static String getConfigDir() {
		return Paths.get(configDir).toString();
	}

	public static String resolveInBaseDir(String path) {
		return Paths.get(baseDir).resolve(path).toString();
	}

	/**
	 * On macOS this creates the folder, and a failure aborts class loading; elsewhere the working
	 * directory is used.
	 */
	private static String defaultConfigDir() {
		if (SystemUtils.IS_OS_MAC) {
			Path path = Paths.get(System.getProperty("user.home")).resolve("Library/Application Support/Bookmap/Config");
			try {
				Files.createDirectories(path);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			return path.toString();
		}
		return System.getProperty("user.dir");
	}
}
