package velox.bookmap;

import java.awt.Color;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import velox.api.layer1.messages.indicators.SettingsAccess;

/**
 * The add-ons' settings: one JSON file holding, per settings name, the settings of each alias ("" for the ones
 * shared by all instruments). Each change is written at once, so the settings survive a restart.
 */
public class AddonSettingsStore implements SettingsAccess {

    private static final Gson gson = new GsonBuilder().setPrettyPrinting()
            .registerTypeHierarchyAdapter(Color.class, new TypeAdapter<Color>() {
                @Override
                public void write(JsonWriter out, Color color) throws IOException {
                    out.value(Integer.toHexString(color.getRGB()));
                }

                @Override
                public Color read(JsonReader in) throws IOException {
                    return new Color(Integer.parseUnsignedInt(in.nextString(), 16), true);
                }
            }.nullSafe()).create();

    private final Path file;
    private final JsonObject stored;
    private final Map<String, Object> loaded = new HashMap<>();

    public AddonSettingsStore(Path file) {
        this.file = file;
        try {
            stored = Files.exists(file)
                    ? JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject()
                    : new JsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public synchronized <T> T getSettings(String alias, String settingsName, Class<T> settingsClass) {
        String key = settingsName + "\n" + alias;
        Object settings = loaded.get(key);
        if (settings == null) {
            JsonObject byAlias = stored.getAsJsonObject(settingsName);
            JsonElement json = byAlias == null ? null : byAlias.get(alias == null ? "" : alias);
            settings = json == null ? newInstance(settingsClass) : gson.fromJson(json, settingsClass);
            loaded.put(key, settings);
        }
        return settingsClass.cast(settings);
    }

    @Override
    public synchronized void setSettings(String alias, String settingsName, Object settings, Class<?> settingsClass) {
        loaded.put(settingsName + "\n" + alias, settings);
        if (!stored.has(settingsName)) {
            stored.add(settingsName, new JsonObject());
        }
        stored.getAsJsonObject(settingsName).add(alias == null ? "" : alias, gson.toJsonTree(settings, settingsClass));
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            Files.writeString(file, gson.toJson(stored), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static <T> T newInstance(Class<T> settingsClass) {
        try {
            Constructor<T> constructor = settingsClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Settings class without a plain constructor: " + settingsClass, e);
        }
    }
}
