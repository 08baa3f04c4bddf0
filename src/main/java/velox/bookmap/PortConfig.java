/*
 * Resolves each feed port. A value from AppConfig.iqConnectPorts wins; otherwise the registry
 * startup key is read; if both give nothing, the built-in default is used.
 */
package velox.bookmap;

import java.lang.reflect.InvocationTargetException;

import velox.api.layer1.common.Log;

public class PortConfig {
    public static int getAdminPort() {
        return readPort("AdminPort", 9300);
    }

    public static int getLevel1Port() {
        return readPort("Level1Port", 5009);
    }

    public static int getLevel2Port() {
        return readPort("Level2Port", 9200);
    }

    public static int getLookupPort() {
        return readPort("LookupPort", 9100);
    }

    private static int readPort(String key, int defaultValue) {
        String value = AppConfig.iqConnectPorts.get(key);
        try {
            // Reflection or null failures from the registry read are logged and leave value null,
            // which falls through to the default.
            value = value != null ? value : RegistryAccess.readValue(-2147483647L, "SOFTWARE\\DTN\\IQFEED\\Startup", key);
        } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException | NullPointerException e) {
            Log.error("", e);
        }
        if (value == null) {
            Log.error("can't read " + key + " from registry");
            value = Integer.toString(defaultValue);
        }
        // A non-numeric configured or registry value throws NumberFormatException here.
        return Integer.parseInt(value);
    }
}
