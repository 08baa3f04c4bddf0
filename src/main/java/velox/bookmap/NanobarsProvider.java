/*
 * Replays four market-data CSV files (fullbook, NBAR, BBO and trades), plain or gzipped, as one
 * timed stream to the provider's listeners. login derives the sibling file paths from the fullbook
 * file's name. startValidation checks that they exist and parse, requires a license signature
 * check in demo mode, and otherwise shows a file dialog whose load action runs the same validation
 * again. On success a worker thread scans the fullbook file for instrument definitions, offers
 * them to admin listeners and waits for the chosen aliases. It then merges the rows of all four
 * files into depth, trade and instrument callbacks, while the calling thread waits on startLatch
 * and close stops the merge under the eventQueue lock.
 */
package velox.bookmap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;

import javax.swing.JOptionPane;

import velox.api.layer0.data.FileEndReachedUserMessage;
import velox.api.layer0.data.FileNotSupportedUserMessage;
import velox.api.layer0.data.ReadFileLoginData;
import velox.api.layer0.replay.ExternalReaderBaseProvider;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.LoginData;
import velox.api.layer1.data.TradeInfo;

public class NanobarsProvider extends ExternalReaderBaseProvider {

	/**
	 * Holds one pass/fail flag and one message per input file, filled by startValidation and
	 * validateFiles and passed to the file dialog.
	 */
	public static final class ValidationResults {
		public boolean isCorrectFullbook = false;
		public boolean isCorrectNbar = false;
		public boolean isCorrectBbo = false;
		public boolean isCorrectTrades = false;
		public boolean isCorrectLicense = false;

		public String errorMessageFullbook = "Please select a file...";
		public String errorMessageNbar = "Please select a file...";
		public String errorMessageBbo = "Please select a file...";
		public String errorMessageTrades = "Please select a file...";
		public String errorMessageLicense = "Please select a file...";

		/**
		 * Replaces every per-file message with the same initial text.
		 */
		public ValidationResults(String initMessage) {
			this.errorMessageFullbook = initMessage;
			this.errorMessageNbar = initMessage;
			this.errorMessageBbo = initMessage;
			this.errorMessageTrades = initMessage;
			this.errorMessageLicense = initMessage;
		}

		/**
		 * Playback starts only when all five flags are true; outside demo mode the license flag is
		 * set to true without a file.
		 */
		public boolean isValid() {
			return isCorrectFullbook && isCorrectNbar && isCorrectBbo && isCorrectTrades && isCorrectLicense;
		}

		@Override
		public String toString() {
			return "ValidationResults [isCorrectFullbook=" + isCorrectFullbook + ", isCorrectNbar=" + isCorrectNbar + ", isCorrectBbo=" + isCorrectBbo
					+ ", isCorrectTrades=" + isCorrectTrades + ", isCorrectLicense=" + isCorrectLicense + "]";
		}
	}

	/**
	 * Serves as both the merge queue of readers and the lock shared by readEvents and close.
	 * pollFirst takes whichever reader sorts first under the readers' own ordering.
	 */
	private final TreeSet<CsvRecordReader> eventQueue = new TreeSet<>();

	/**
	 * Maps an alias to its price band and depth book. Entries are added only when an instrument
	 * definition is replayed for a subscribed symbol.
	 */
	private final Map<String, PriceBand> instruments = new HashMap<>();

	/**
	 * Is non-null while a file dialog is open, so a later validation updates that dialog instead
	 * of opening a second one.
	 */
	private NanobarsFilesDialog fileChooser;

	/**
	 * Released by the first advanceTime or by a worker failure; startValidation blocks on it
	 * before reporting the file number.
	 */
	private CountDownLatch startLatch = new CountDownLatch(1);

	private final Set<String> subscribedInstruments = new HashSet<>();

	/**
	 * Set during the pre-scan to stop collecting instrument definitions.
	 */
	private volatile boolean stopped = false;

	private static final PublicKey publicKey = KeyLoader.getPublicKey();

	private volatile boolean closed = false;

	/**
	 * Only ever grows, because advanceTime rejects smaller values; getCurrentTime reports it.
	 */
	private long lastTimestamp;

	@Override
	public void login(LoginData loginData) {
		// The cast fails with ClassCastException for any other login data type.
		ReadFileLoginData actualLoginData = (ReadFileLoginData) loginData;
		File fullbookFile = actualLoginData.file;
		// resolveFile returns null when the fullbook name lacks "NBAR.", and startValidation
		// treats a null path as a missing file.
		File bboFile = resolveFile(fullbookFile, "BBO", "E.BBO-C");
		File tradesFile = resolveFile(fullbookFile, "Trades", "E.Trades");
		File nbarFile = resolveFile(fullbookFile, "NBAR", "NBAR.H.");
		// The license path climbs four levels above the fullbook's grandparent, using backslash
		// separators.
		File licenseFile = resolveFile(fullbookFile, "..\\..\\..\\..\\Bookmap", "license.csv");

		startValidation(fullbookFile, nbarFile, bboFile, tradesFile, licenseFile);
	}

	/**
	 * In demo mode a license file becomes required and its signatures are checked.
	 */
	private static boolean isDemo() {
		return !AppCredentials.fullVersion;
	}

	private void startValidation(final File fullbookFile, final File nbarFile, final File bboFile, final File tradesFile, final File licenseFile) {

		ValidationResults validationResults = new ValidationResults("Please select a file...");
		// A missing license file counts only in demo mode; every other file is always required to
		// exist.
		if (fullbookFile == null || bboFile == null || tradesFile == null || nbarFile == null || isDemo() && licenseFile == null || !fullbookFile.exists() || !bboFile.exists()
				|| !tradesFile.exists() || !nbarFile.exists() || isDemo() && !licenseFile.exists()) {
			// Records which files were present, so the dialog can keep the good ones and ask only
			// for the rest.
			validationResults.isCorrectFullbook = fullbookFile != null && fullbookFile.exists();
			validationResults.isCorrectNbar = nbarFile != null && nbarFile.exists();
			validationResults.isCorrectBbo = bboFile != null && bboFile.exists();
			validationResults.isCorrectTrades = tradesFile != null && tradesFile.exists();
			validationResults.isCorrectLicense = !isDemo() || licenseFile != null && licenseFile.exists();

			StringBuilder errorDesc = new StringBuilder("Attempt to read files failed: ");
			errorDesc.append("\nNulls: Fullbook ").append(fullbookFile == null)
					.append(", BBO ").append(bboFile == null)
					.append(", Trades ").append(tradesFile == null)
					.append(", NBARS ").append(nbarFile == null)
					.append(", LICENSE ").append(licenseFile == null);

			if (fullbookFile != null) {
				errorDesc.append("\nFullbars exists: ").append(fullbookFile.exists()).append(" ").append(fullbookFile.getAbsolutePath());
			}
			if (nbarFile != null) {
				errorDesc.append("\nNBARS exists: ").append(nbarFile.exists()).append(" ").append(nbarFile.getAbsolutePath());
			}
			if (bboFile != null) {
				errorDesc.append("\nBBO exists: ").append(bboFile.exists()).append(" ").append(bboFile.getAbsolutePath());
			}
			if (tradesFile != null) {
				errorDesc.append("\nTRADES exists: ").append(tradesFile.exists()).append(" ").append(tradesFile.getAbsolutePath());
			}
			if (isDemo() && licenseFile != null) {
				errorDesc.append("\nLICENSE exists: ").append(licenseFile.exists()).append(" ").append(licenseFile.getAbsolutePath());
			}

			Log.debug(errorDesc.toString());
		} else {
			validationResults.isCorrectFullbook = true;
			validationResults.isCorrectNbar = true;
			validationResults.isCorrectBbo = true;
			validationResults.isCorrectTrades = true;
			validationResults.isCorrectLicense = true;
		}

		// openStream yields null for missing files, and try-with-resources skips null resources.
		// These streams are consumed by validation only, so playback opens fresh ones.
		try (
			InputStream fis = openStream(fullbookFile);
			InputStream trfis = openStream(tradesFile);
			InputStream nbarfis = openStream(nbarFile);
			InputStream bbofis = openStream(bboFile)) {
				Log.debug("Nanobars validation start: " + validationResults);
				validateFiles(fis, nbarfis, trfis, bbofis, licenseFile, validationResults);
				Log.debug("Nanobars validation finished: " + validationResults);
		} catch (Exception e) {
			Log.error("Error: " + e);
			notifyUnsupported();
			return;
		}

		if (validationResults.isValid()) {
			// Only the fullbook file's signature is checked against the license entries.
			if (isDemo() && !checkSignatures(licenseFile, fullbookFile)) {
				Log.error("File signatures are wrong");
				JOptionPane.showMessageDialog(null,
						"Your Chartview supports only Nanotick demo package, but the signature doesn't match. \nIn order to unlock Chartview for non-demo Nanotick data, please visit chartview.example and subscribe to Chartview Advanced",
						"Signature mismatch", JOptionPane.ERROR_MESSAGE);
				if (fileChooser != null) {
					fileChooser.dismiss(true);
					fileChooser = null;
				}
				notifyUnsupported();
				return;
			}
			// The worker runs the whole playback; the calling thread only waits until the first
			// timestamp is reached.
			new Thread(() -> {

				// The first set of streams feeds readEvents. The second set is read to its end by
				// the instrument pre-scan, so the merge still starts at the top of each file.
				try (
					InputStream fis = openStream(fullbookFile);
					InputStream trfis = openStream(tradesFile);
					InputStream nbarfis = openStream(nbarFile);
					InputStream bbofis = openStream(bboFile)) {

					try (
						InputStream fis2 = openStream(fullbookFile);
						InputStream trfis2 = openStream(tradesFile);
						InputStream nbarfis2 = openStream(nbarFile);
						InputStream bbofis2 = openStream(bboFile)) {

							Map<String, InstrumentKey> keys = new HashMap<String, InstrumentKey>();
							List<CsvRecordReader> simpleReaders = new ArrayList<>();
							// These readers have no-op consumers and exist only to give their
							// first timestamps to the minimum below.
							simpleReaders.add(new NanobarsFileReader(nbarfis2, o -> {
							}));
							simpleReaders.add(new BboFileReader(bbofis2, o -> {
							}));
							simpleReaders.add(new TradeParser(trfis2, o -> {
							}));

							// Collect instrument definitions from the fullbook file before playback starts
							CsvRecordReader fullbookEventReader = new FullBookParser(fis2, o -> {
								// Only instrument definitions matter in this pass; other fullbook
								// rows are parsed and dropped.
								if (!stopped && o.getClass() == NanobarsInstrumentDefinitionEvent.class) {
									NanobarsInstrumentDefinitionEvent instrument = (NanobarsInstrumentDefinitionEvent) o;
									if (keys.containsKey(instrument.symbol)) {
										stopped = true;
										return;
									}
									// The key carries a trailing "." that replayInstruments strips
									// from the aliases the user chooses, so "ES" is offered as
									// "ES.".
									keys.put(instrument.symbol + ".", new InstrumentKey(instrument.symbol, "", "", 1.0, 1.0, instrument.symbol, instrument.securityGroup));
								}
							});
							// A reader with no rows reports Long.MAX_VALUE, so the minimum stays
							// at that value only when all four files are empty.
							long minTime = fullbookEventReader.getNextTime();

							for (CsvRecordReader csvRecordReader : simpleReaders) {
								minTime = Math.min(minTime, csvRecordReader.getNextTime());
							}
							if (minTime != Long.MAX_VALUE) {
								// Advancing to the earliest time across all files releases
								// startLatch before the slow definition scan, and it keeps the
								// merge's later times non-decreasing.
								advanceTime(minTime);
								while (!stopped && fullbookEventReader.getNextTime() != Long.MAX_VALUE) {
									fullbookEventReader.emitCurrentRow();
									fullbookEventReader.advance();
								}
								// Blocks this thread until the admin side answers with the
								// subscribed aliases.
								replayInstruments(keys);
							}

							readEvents(fis, nbarfis, trfis, bbofis);
					}
				} catch (Exception e) {
					// Releasing the latch here keeps login from waiting forever when playback
					// fails before its first timestamp.
					Log.error("Nanobars playback error: " + e);
					notifyUnsupported();
					startLatch.countDown();
					throw new RuntimeException(e);
				}

			} ).start();

			if (fileChooser != null) {
				fileChooser.dismiss(true);
				fileChooser = null;
			}

			try {
				startLatch.await();
			} catch (InterruptedException e) {
				Log.warn("attempt to start playback was interrupted", e);
				Thread.currentThread().interrupt();
			}

			// For example, a name containing ".NBAR.H.12." yields 12; if the text between the
			// prefix and the next dot is not an integer, the result is null.
			Integer number = parseNumber(nbarFile.getName(), ".NBAR.H.");
			adminListeners.forEach(l -> l.onUserMessage(new NanobarsFileInfoMessage(new NanobarsFileInfo(number))));
		} else {
			// When a dialog is already open, the files that passed are shown again and failing
			// ones are cleared to null.
			if (fileChooser != null) {
				fileChooser.updateLabels(
						validationResults.isCorrectFullbook ? fullbookFile : null,
						validationResults.isCorrectNbar ? nbarFile : null,
						validationResults.isCorrectBbo ? bboFile : null,
						validationResults.isCorrectTrades ? tradesFile : null,
						validationResults.isCorrectLicense ? licenseFile : null, validationResults);
			} else {
				// With no dialog open, a bad fullbook file is reported as unsupported rather than
				// offered a dialog.
				if (!validationResults.isCorrectFullbook) {
					Log.debug("File is not nanotick file");
					notifyUnsupported();
				} else {
					fileChooser = new NanobarsFilesDialog(
							validationResults.isCorrectFullbook ? fullbookFile : null,
							validationResults.isCorrectNbar ? nbarFile : null,
							validationResults.isCorrectBbo ? bboFile : null,
							validationResults.isCorrectTrades ? tradesFile : null,
							validationResults.isCorrectLicense ? licenseFile : null,
							new NanobarsFilesDialog.FilesChooserListener() {
								@Override
								public void onLoad(File fullbook, File nbar, File bbo, File trades, File license) {
									// Loading from the dialog runs the whole validation again with
									// the chosen files, and this may lead to playback.
									startValidation(fullbook, nbar, bbo, trades, license);
								}

								@Override
								public void onCancel() {
									Log.info("Nanobars file choosing cancelled");
									notifyUnsupported();
								}
							},
							validationResults, isDemo());
					fileChooser.setVisible(true);
				}
			}
		}
	}

	/**
	 * Reads "filename,signature" lines from the license file. For each given file it
	 * base64-decodes the signature, decrypts it with the bundled public key and compares the
	 * result byte by byte with the file's digest. The first missing entry, failed decryption,
	 * mismatch or IO error returns false; with no files given it returns true.
	 */
	public static boolean checkSignatures(File licenseFile, File... files) {
		Log.info("Checking signatures");
		try (BufferedReader br = new BufferedReader(new FileReader(licenseFile))) {
			int i = 0;

			Map<String, String> signatures = new HashMap<>();

			String line;
			// At most 10000 lines are parsed as entries; the rest of the file is ignored.
			while ((line = br.readLine()) != null && i++ < 10000) {
				String[] parts = line.split(",");
				if (parts.length != 2) {
					Log.info("License file line \"" + line + "\" wrong format: expected 2 parts, found " + parts.length);
				} else {
					// A later line with the same file name overwrites the earlier signature.
					signatures.put(parts[0].trim(), parts[1].trim());
				}
			}

			for (File file : files) {
				Log.info("Checking file " + file + " signature...");
				// Entries are matched on the bare file name, so the file's directory plays no
				// part.
				String expectedSignature = signatures.get(file.getName());
				if (expectedSignature == null) {
					Log.error("Couldn't find expected signature for file " + file.getName() + " in license file");
					return false;
				}
				byte[] digest = ThreadUtils.fileDigest(file);
				byte[] expectedDigest = Base64.getDecoder().decode(expectedSignature);

				byte[] decoded;
				try {
					decoded = ThreadUtils.rsaDecryptWithFlag(expectedDigest, publicKey, 2);
				} catch (Exception e) {
					Log.error("Can't decrypt, signature wrong!");
					return false;
				}

				Log.info("expected: " + Base64.getEncoder().encodeToString(decoded));
				Log.info("found:    " + Base64.getEncoder().encodeToString(digest));

				if (!Arrays.equals(decoded, digest)) {
					Log.error("Signatures don't match!");
					return false;
				} else {
					Log.info("Signature correct");
				}
			}
		} catch (final IOException ex) {
			Log.error("Error when checking license: " + ex.toString());
			return false;
		}
		return true;
	}

	/**
	 * Builds a sibling path from the fullbook name. For example, "A.NBAR.ES.7.slice.gz" loses
	 * ".slice.gz" and splits on "NBAR." into "A." and "ES.7", with instrument "ES". The NBAR file
	 * becomes grandparent/NBAR/A.NBAR.H.ES.7.csv, and the BBO file becomes
	 * grandparent/BBO/A.E.BBO-C.7.csv, because the instrument is cut from the date part.
	 */
	private static File resolveFile(File fullbookFile, String extraFolder, String filename) {
		String name = fullbookFile.getName();
		if (!name.contains("NBAR.")) {
			return null;
		}

		File parent1 = fullbookFile != null ? fullbookFile.getParentFile() : null;
		File parent2 = parent1 != null ? parent1.getParentFile() : parent1;

		// The license path ignores the name parsing and depends only on the grandparent folder.
		if ("license.csv".equals(filename)) {
			return new File(parent2, extraFolder + "\\" + filename);
		}

		File newFile = null;
		if (parent2 != null) {
			String nbarFilenamePart = null;
			if (name.endsWith("slice.gz")) {
				nbarFilenamePart = name.substring(0, name.length() - ".slice.gz".length());
			} else if (name.endsWith("slice")) {
				nbarFilenamePart = name.substring(0, name.length() - ".slice".length());
			}
			if (nbarFilenamePart != null) {
				// split takes a regular expression, so each "." in "NBAR." matches any character.
				String[] nbarFilenameSplit = nbarFilenamePart.split("NBAR.");

				if (nbarFilenameSplit.length < 2) {
					return null;
				}

				String potentialInstrument = nbarFilenameSplit[1];

				String[] instrumentSplit = potentialInstrument.split("\\.");
				if (instrumentSplit.length <= 0) {
					return null;
				}

				String instrument = instrumentSplit[0];

				String date;
				// Only the NBAR file keeps the instrument inside its date part.
				if (filename.equals("NBAR.H.")) {
					date = nbarFilenameSplit[1];
				} else {
					date = nbarFilenameSplit[1].substring(instrument.length());
				}

				newFile = new File(parent2, extraFolder + File.separator + nbarFilenameSplit[0] + filename + date + ".csv");
				// Falls back to the gzipped name when the plain .csv is absent or is a directory;
				// the .gz file may still not exist, which the existence checks catch.
				if (!newFile.exists() || newFile.isDirectory()) {
					newFile = new File(parent2, extraFolder + File.separator + nbarFilenameSplit[0] + filename + date + ".csv.gz");
				}
			}
		}
		return newFile;
	}

	/**
	 * Returns null for a null or missing file. A name ending in ".gz" is decompressed as it is
	 * read.
	 */
	private static InputStream openStream(File file) throws IOException {
		if (file != null && file.exists()) {
			InputStream is = new FileInputStream(file);

			if (file.getName().endsWith(".gz")) {
				is = new GZIPInputStream(is);
			}
			return is;
		}
		return null;
	}

	private void notifyUnsupported() {
		adminListeners.forEach(l -> l.onUserMessage(new FileNotSupportedUserMessage()));
	}

	/**
	 * Extracts the integer between the prefix and the next dot; a missing prefix, missing dot or
	 * non-integer text gives null.
	 */
	private static Integer parseNumber(String name, String prefix) {
		int prefixIndex = name.indexOf(prefix, 0);
		if (prefixIndex == -1) {
			return null;
		}
		int startNumberIndex = prefixIndex + prefix.length();
		int endNumberIndex = name.indexOf(".", startNumberIndex);
		if (endNumberIndex == -1) {
			return null;
		}
		String numberAsString = name.substring(startNumberIndex, endNumberIndex);
		try {
			return Integer.parseInt(numberAsString);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Flags already false are skipped, so a null stream for a missing file is never parsed. A file
	 * that passes keeps its flag, and a failing one gets the invalid-file message.
	 */
	private void validateFiles(InputStream fis, InputStream nbarfis, InputStream trfis, InputStream bbofis, File licenseFile, ValidationResults validationResults)
			throws IOException, FileFormatException {
		// Rows are parsed only to prove they parse; the no-op consumer discards them.
		Consumer validationConsumer = o -> {
		};
		if (validationResults.isCorrectFullbook) {
			try {
				// The fullbook file must yield at least one row; the other files may be empty.
				boolean result = validateReader(new FullBookParser(fis, validationConsumer), 1);
				if (!result) {
					validationResults.isCorrectFullbook = false;
					validationResults.errorMessageFullbook = "<html><b>Selected file is not valid</b>. Please select a valid file</div></html>";
				}
			} catch (Exception e) {
				validationResults.isCorrectFullbook = false;
				validationResults.errorMessageFullbook = "<html><b>Selected file is not valid</b>. Please select a valid file</div></html>";
				Log.debug("FullBook error: " + e);
			}
		}
		if (validationResults.isCorrectNbar) {
			try {
				boolean result = validateReader(new NanobarsFileReader(nbarfis, validationConsumer), 0);
				if (!result) {
					validationResults.isCorrectNbar = false;
					validationResults.errorMessageNbar = "<html><b>Selected file is not valid</b>. Please select a valid file</div></html>";
				}
			} catch (Exception e) {
				validationResults.isCorrectNbar = false;
				validationResults.errorMessageNbar = "<html><b>Selected file is not valid</b>. Please select a valid file</div></html>";
				Log.info("NBAR error: " + e);
			}
		}
		if (validationResults.isCorrectBbo) {
			try {
				boolean result = validateReader(new BboFileReader(bbofis, validationConsumer), 0);
				if (!result) {
					validationResults.isCorrectBbo = false;
					validationResults.errorMessageBbo = "<html><b>Selected file is not valid</b>. Please select a valid file</div></html>";
				}
			} catch (Exception e) {
				validationResults.isCorrectBbo = false;
				validationResults.errorMessageBbo = "<html><b>Selected file is not valid</b>. Please select a valid file</div></html>";
				Log.info("Bbo error: " + e);
			}
		}
		if (validationResults.isCorrectTrades) {
			try {
				boolean result = validateReader(new TradeParser(trfis, validationConsumer), 0);
				if (!result) {
					validationResults.isCorrectTrades = false;
					validationResults.errorMessageTrades = "<html><b>Selected file is not valid</b>. Please select a valid file</div></html>";
				}
			} catch (Exception e) {
				validationResults.isCorrectTrades = false;
				validationResults.errorMessageTrades = "<html><b>Selected file is not valid</b>. Please select a valid file</div></html>";
				Log.info("Trades error: " + e);
			}
		}
		// Each non-empty license line must split into exactly two comma-separated parts;
		// signatures are checked later, in checkSignatures.
		if (isDemo()) {
			if (validationResults.isCorrectLicense) {
				try (BufferedReader br = new BufferedReader(new FileReader(licenseFile))) {
					String line;
					while ((line = br.readLine()) != null) {
						line = line.trim();
						if (!line.isEmpty()) {
							String[] parts = line.split(",");
							if (parts.length != 2) {
								validationResults.isCorrectLicense = false;
								validationResults.errorMessageLicense = "<html><b>Selected file is not valid</b>. Please select a valid file</div></html>";
							}
						}
					}
				} catch (IOException e) {
					validationResults.isCorrectLicense = false;
					validationResults.errorMessageLicense = "<html><b>Selected file is not valid</b>. Please select a valid file</div></html>";
					Log.info("License error: " + e);
				}
			}
		}
	}

	/**
	 * Reads up to 20 rows through the reader's own emit path and counts them. Too few rows, or any
	 * exception from parsing, gives false instead of propagating.
	 */
	private static boolean validateReader(CsvRecordReader reader, int minLines) {
		try {
			int i = 0;
			// The loop always runs 20 times; once the reader reports Long.MAX_VALUE the remaining
			// passes do nothing.
			for (int j = 0; j < 20; j++) {
				if (reader.getNextTime() != Long.MAX_VALUE) {
					reader.emitCurrentRow();
					i++;
					reader.advance();
				}
			}
			if (i < minLines) {
				throw new IllegalStateException("Read " + i + " lines from file, expected minimum of " + minLines + " lines");
			}
			return true;
		} catch (Exception e) {
			Log.error("Validating: exception " + e);
			return false;
		}
	}

	private boolean isSubscribed(String alias) {
		return subscribedInstruments.contains(alias);
	}

	/**
	 * Sends an empty payload and then the collected instrument keys to admin listeners, waits for
	 * the response latch, and rebuilds the subscription set from the aliases that come back.
	 */
	private void replayInstruments(Map<String, InstrumentKey> keys) {
		final SymbolsResponse response = new SymbolsResponse(keys, false);
		adminListeners.forEach(l -> l.onUserMessage(new EmptyPayload()));
		adminListeners.forEach(l -> l.onUserMessage(response));

		try {
			// The latch is released outside this class; an interrupt fails the worker with
			// IllegalStateException.
			response.latch.await();
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}

		subscribedInstruments.clear();

		// Aliases carry a trailing separator character that is stripped here
		for (String alias : response.aliases) {
			// Empty aliases are skipped, so stripping one character cannot fail.
			if (alias.length() > 0) {
				subscribedInstruments.add(alias.substring(0, alias.length() - 1));
			}
		}
	}

	/**
	 * Turns each parsed row into listener calls, dropping rows for aliases that are not
	 * subscribed. It then merges the four readers until every file is exhausted or close is
	 * called, and finally reports the end of the file.
	 */
	private void readEvents(InputStream fis, InputStream nbarfis, InputStream trfis, InputStream bbofis) throws IOException, FileFormatException {
		Consumer consumer = o -> {
			// Depth rows need their instrument defined first, because getInstrument throws for an
			// unknown alias.
			if (o.getClass() == DepthEventAliased.class) {
				DepthEventAliased e = (DepthEventAliased) o;
				if (isSubscribed(e.alias)) {
					PriceBand instrument = getInstrument(e.alias);
					// The book takes integer prices, so the scaled price is rounded; 2.5 scaled by
					// a factor of 100 becomes 250.
					instrument.book.onUpdate(e.isBid, (int) Math.round(scale(e.price, instrument)), e.size);
				}
			} else if (o.getClass() == TradeEventAliasedAnyAggressor.class) {
				TradeEventAliasedAnyAggressor e = (TradeEventAliasedAnyAggressor) o;
				if (isSubscribed(e.alias)) {
					if (instruments.containsKey(e.alias)) {
						PriceBand instrument = getInstrument(e.alias);
						Boolean isBid = e.isBidAggressor;
						// When the file gives no aggressor side, the book infers it from the
						// scaled trade price.
						if (isBid == null) {
							isBid = instrument.book.isBidAggressor(scale(e.price, instrument));
						}
						final Boolean finalIsBid = isBid;
						final String alias = e.alias;
						final double price = scale(e.price, instrument);
						final int size = e.size;
						TradeInfo info = new TradeInfo(false, finalIsBid);

						dataListeners.forEach(l -> l.onTrade(alias, price, size, info));
					} else {
						Log.warn("Skipped " + e);
					}
				}
			} else if (o.getClass() == BboAliasedEvent.class) {
				BboAliasedEvent e = (BboAliasedEvent) o;
				if (isSubscribed(e.alias)) {
					if (instruments.containsKey(e.alias)) {
						PriceBand instrument = getInstrument(e.alias);
						// A BBO row both updates the book and sets that level at the same rounded
						// price.
						instrument.book.onUpdate(e.isBid, (int) Math.round(scale(e.entryPrice, instrument)), e.entrySize);
						instrument.book.setLevel(e.isBid, (int) Math.round(scale(e.entryPrice, instrument)), e.entrySize);
					} else {
						Log.warn("Skipped " + e);
					}
				}
			} else if (o.getClass() == NanobarsInstrumentDefinitionEvent.class) {
				NanobarsInstrumentDefinitionEvent e = (NanobarsInstrumentDefinitionEvent) o;
				if (isSubscribed(e.symbol)) {
					// Only the first definition of a symbol creates its book; repeated definitions
					// are ignored.
					if (!instruments.containsKey(e.symbol)) {
						// The book forwards each depth change to data listeners under the
						// instrument's symbol.
						DepthBook2 book = new DepthBook2(e.symbol, getSource(), (isBid, price, size) -> {
							String alias = e.symbol;
							dataListeners.forEach(l -> l.onDepth(alias, isBid, price, size));
						});
						instruments.put(e.symbol, new PriceBand(e.symbol, e.getPriceScale(), e.displayFactor, book));
						String alias = e.symbol;
						InstrumentInfo instrumentInfo = new InstrumentInfo(e.symbol, null, null, e.getPriceScale(), 1.0, e.symbol, false);
						instrumentListeners.forEach(l -> l.onInstrumentAdded(alias, instrumentInfo));
					}
				}
			} else {
				// Any other event class stops the merge with this exception.
				throw new IllegalArgumentException("Unknown event type: " + o.getClass());
			}
		};

		eventQueue.add(new FullBookParser(fis, consumer));
		eventQueue.add(new NanobarsFileReader(nbarfis, consumer));
		eventQueue.add(new BboFileReader(bbofis, consumer));
		eventQueue.add(new TradeParser(trfis, consumer));

		while (true) {
			// Holding the eventQueue lock while each row is emitted lets close wait for that row
			// to finish and then see no further rows.
			synchronized (eventQueue) {
				if (closed) {
					break;
				}
				CsvRecordReader reader = eventQueue.pollFirst();
				// After emitting, the reader is advanced and added back, so it is placed again by
				// its next row.
				if (reader != null && reader.getNextTime() != Long.MAX_VALUE) {
					advanceTime(reader.getNextTime());
					reader.emitCurrentRow();
					reader.advance();
					eventQueue.add(reader);
				} else if (reader != null) {
					// An exhausted reader is closed and not added back, which shrinks the queue
					// toward empty.
					reader.input.close();
				}
			}
			if (eventQueue.isEmpty() || closed) {
				break;
			}
		}

		// The end message is sent both when the files run out and after close.
		adminListeners.forEach(l -> l.onUserMessage(new FileEndReachedUserMessage()));
	}

	/**
	 * For example, price 1.5 with upperPrice 100 and lowerPrice 1 gives 150.0.
	 */
	private static double scale(double price, PriceBand instrument) {
		return price * instrument.upperPrice / instrument.lowerPrice;
	}

	private PriceBand getInstrument(String alias) {
		PriceBand result = instruments.get(alias);
		if (result == null) {
			throw new IllegalStateException("Instrument not found for " + alias);
		}
		return result;
	}

	/**
	 * Rejects any time lower than the last one, so the readers' merge order must give
	 * non-decreasing times. Each call also releases startLatch; calls after the first have no
	 * further effect.
	 */
	private void advanceTime(long time) {
		if (time < lastTimestamp) {
			throw new IllegalArgumentException("Timestamps in invalid order: " + time + " < " + lastTimestamp);
		}
		lastTimestamp = time;
		startLatch.countDown();
	}

	@Override
	public long getCurrentTime() {
		return lastTimestamp;
	}

	@Override
	public String getSource() {
		return "Nanobars";
	}

	@Override
	public void close() {
		synchronized (eventQueue) {
			closed = true;
			eventQueue.forEach(r -> {
				try {
					r.input.close();
				} catch (IOException e) {
					Log.error("Error when closing nanboars: " + e);
				}
			});
		}
	}

}
