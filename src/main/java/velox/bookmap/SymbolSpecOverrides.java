/*
 * Holds per-symbol numeric overrides loaded from SymbolsSpecOverride.txt in the working directory.
 * load does nothing if the file is absent, and lookups are synchronized with loading.
 */
package velox.bookmap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Scanner;

import javax.swing.JOptionPane;

import velox.api.layer1.common.Log;

public class SymbolSpecOverrides {

	private static final HashMap<String, Double> overrides = new HashMap<>();
	
	public static synchronized void load() {
		File f = new File("SymbolsSpecOverride.txt");
		if (!f.exists()) {
			return;
		}
		loadFile(f);
	}
	
	private static synchronized void loadFile(File f) {
		try (Scanner scanner = new Scanner(f)) {
			int line = 1;
			while (scanner.hasNextLine()) {
				String l = scanner.nextLine().trim();
				// Each non-blank line is "symbol,value", so "ES, 0.25" maps ES to 0.25. Blank
				// lines are skipped but still counted toward the line number shown in the error
				// dialog.
				if (!l.isEmpty()) {
					String[] split = l.split(",");
					boolean loaded = false;
					try {
						if (split.length == 2) {
							String symbol = split[0].trim();
							Double size = Double.parseDouble(split[1].trim());
							overrides.put(symbol, size);
							loaded = true;
						}
					} catch (NumberFormatException nfex) {
						Log.error("", nfex);
					}
					// One bad line discards all overrides, including any from earlier loads, and
					// stops reading the file.
					if (!loaded) {
						JOptionPane.showMessageDialog(null, "Unable to load SymbolsSpecOverride.txt.\r\n" + "Error in line " + line);
						overrides.clear();
						return;
					}
				}
				++line;
			}
		} catch (FileNotFoundException ex) {
			Log.error("", ex);
		}
	}

	public static synchronized boolean hasOverride(String symbol) {
		return overrides.containsKey(symbol);
	}

	public static synchronized double getOverride(String symbol) {
		return overrides.get(symbol);
	}
}
