package velox.bookmap;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.prefs.Preferences;

import org.apache.commons.lang3.SystemUtils;

/** Reads string values from the Windows registry through the JDK's WindowsPreferences; null elsewhere. */
public class RegistryAccess {
    private static final int KEY_READ = 0x20019;

    public static String readValue(long hkey, String path, String key)
            throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        if (!SystemUtils.IS_OS_WINDOWS) {
            return null;
        }
        Class<?> prefsClass = Preferences.userRoot().getClass();
        Method open;
        Method query;
        Method close;
        try {
            open = prefsClass.getDeclaredMethod("WindowsRegOpenKey", long.class, byte[].class, int.class);
            query = prefsClass.getDeclaredMethod("WindowsRegQueryValueEx", long.class, byte[].class);
            close = prefsClass.getDeclaredMethod("WindowsRegCloseKey", long.class);
        } catch (NoSuchMethodException e) {
            return null;
        }
        open.setAccessible(true);
        query.setAccessible(true);
        close.setAccessible(true);

        long[] handle = (long[]) open.invoke(null, hkey, toCString(path), KEY_READ);
        if (handle[1] != 0) {
            return null;
        }
        byte[] value = (byte[]) query.invoke(null, handle[0], toCString(key));
        close.invoke(null, handle[0]);
        return value == null ? null : new String(value, StandardCharsets.US_ASCII).trim();
    }

    private static byte[] toCString(String s) {
        byte[] bytes = s.getBytes(StandardCharsets.US_ASCII);
        byte[] result = new byte[bytes.length + 1];
        System.arraycopy(bytes, 0, result, 0, bytes.length);
        return result;
    }
}
