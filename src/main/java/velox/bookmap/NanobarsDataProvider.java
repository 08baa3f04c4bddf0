/*
 * Replays four market data files (full book, NBAR, BBO and trades) as one time-ordered stream of
 * instruments, depth and trades for the platform's listeners. Login derives the companion files
 * from the full book file's name and validates each one by parsing a few records. It can also
 * check their signatures against a license file, and otherwise asks the user to pick files through
 * a dialog that calls back into the same check. A playback thread first scans the full book for
 * instrument definitions and waits for symbol selection, then merges all readers by time. Login
 * blocks on a latch until the first timestamp is set or playback fails.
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

import javax.crypto.Cipher;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import velox.api.layer0.data.FileEndReachedUserMessage;
import velox.api.layer0.data.FileNotSupportedUserMessage;
import velox.api.layer0.data.ReadFileLoginData;
import velox.api.layer0.replay.ExternalReaderBaseProvider;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.LoginData;
import velox.api.layer1.data.TradeInfo;

public class NanobarsDataProvider extends ExternalReaderBaseProvider {

	/**
	 * Timestamp of the last record replayed; updateTime only lets it stay the same or grow.
	 */
	private long currentTime;
	
	/**
	 * The file selection dialog, if one is open; it is kept across re-entries of
	 * checkAndStartPlayback so later attempts update it instead of opening another.
	 */
	private LoadFilesDialog fileChooser;
	
	/**
	 * Per-file outcome of locating and validating the inputs, shared between
	 * checkAndStartPlayback, validateFiles and the file dialog.
	 */
	public static class ValidationResults {
		
		public boolean isCorrectFullbook = false;
		public boolean isCorrectNbar = false;
		public boolean isCorrectBbo = false;
		public boolean isCorrectTrades = false;
		public boolean isCorrectLicense = false;
		
		public String fullbookMessage = "Please select a file...";
		public String nbarMessage = "Please select a file...";
		public String bboMessage = "Please select a file...";
		public String tradesMessage = "Please select a file...";
		public String licenseMessage = "Please select a file...";
		
		/**
		 * Playback may start only when all five flags are set; when no signature is required the
		 * license flag is forced to true beforehand.
		 */
		public boolean isValid() {
			return isCorrectFullbook && isCorrectNbar && isCorrectBbo && isCorrectTrades && isCorrectLicense;
		}
		
		/**
		 * Every message starts out the same; validateFiles later overwrites the message of each
		 * file that fails to parse.
		 */
		public ValidationResults(String message) {
			fullbookMessage = message;
			nbarMessage = message;
			bboMessage = message;
			tradesMessage = message;
			licenseMessage = message;
		}
		
		@Override
		public String toString() {
			return "ValidationResults [isCorrectFullbook=" + isCorrectFullbook + ", isCorrectNbar=" + isCorrectNbar
					+ ", isCorrectBbo=" + isCorrectBbo + ", isCorrectTrades=" + isCorrectTrades
					+ ", isCorrectLicense=" + isCorrectLicense + "]";
		}
		
	    
	}

	
	/**
	 * Readers of the merge loop, polled in the order the TreeSet's comparison gives them. The set
	 * also serves as the lock shared by playMerged and close.
	 */
	private final TreeSet<AbstractRecordReader> pendingReaders = new TreeSet<AbstractRecordReader>();
	
	
	/**
	 * Instruments created from definition events, keyed by symbol; depth, trade and BBO events
	 * look up their price scaling and depth tracker here.
	 */
	private final Map<String, MarketDataRecord> instruments = new HashMap<>();
	
	/**
	 * Set during the instrument scan when a definition repeats a known symbol; it stops that scan
	 * and mutes its callback.
	 */
	private volatile boolean aborted = false;
	
	/**
	 * Set by close under the pendingReaders lock; the merge loop checks it on every step and ends.
	 */
	private volatile boolean closed = false;
	
	@Override
	public void login(LoginData loginData) {
		File fullbookFile = ((ReadFileLoginData)loginData).file;
		// All four companion files are looked up relative to the full book file; findDataFile
		// returns null for each if the name lacks "NBAR.", which sends the flow into the dialog
		// path.
		File bboFile = findDataFile(fullbookFile, "BBO", "E.BBO-C");
		File tradesFile = findDataFile(fullbookFile, "Trades", "E.Trades");
		File nbarsFile = findDataFile(fullbookFile, "NBAR", "NBAR.H.");
		File licenseFile = findDataFile(fullbookFile, "../../../../Bookmap", "license.csv");
		
		checkAndStartPlayback(fullbookFile, nbarsFile, bboFile, tradesFile, licenseFile);
	}

	
	/**
	 * Released by the first updateTime call or by a playback failure; login waits on it before
	 * reporting the file as loaded.
	 */
	private CountDownLatch startLatch = new CountDownLatch(1);
	/**
	 * Symbols the user chose, without the trailing '.' used in the selection list; dispatchEvent
	 * drops events for any other symbol.
	 */
	private final Set<String> subscribedSymbols = new HashSet<String>();
	
	
	private static final PublicKey publicKey = KeyUtil.getPublicKey();

	private boolean isSignatureRequired() {
		return !BuildConfig.skipSignatureCheck;
	}

	/**
	 * Can be reached from login and again from the dialog's callback with user-chosen files, so it
	 * may run several times on one provider.
	 */
	private void checkAndStartPlayback(File fullbookFile, File nbarsFile, File bboFile, File tradesFile, File licenseFile) {
		ValidationResults validationResults = new ValidationResults("Please select a file...");
		
		// autoloading if all files are available
		if(fullbookFile == null || bboFile == null || tradesFile == null || nbarsFile == null || (isSignatureRequired() && licenseFile == null) ||
			!fullbookFile.exists() || !bboFile.exists() || !tradesFile.exists() || !nbarsFile.exists() || (isSignatureRequired() && !licenseFile.exists())) {
			// A missing file is marked incorrect up front so validateFiles skips it; openStream
			// returns null for it and the try-with-resources below ignores null resources.
			validationResults.isCorrectFullbook = fullbookFile != null && fullbookFile.exists();
			validationResults.isCorrectNbar = nbarsFile != null && nbarsFile.exists();
			validationResults.isCorrectBbo = bboFile != null && bboFile.exists();
			validationResults.isCorrectTrades = tradesFile != null && tradesFile.exists();
			validationResults.isCorrectLicense = isSignatureRequired() ? (licenseFile != null && licenseFile.exists()) : true;
			
			StringBuilder debugOutput = new StringBuilder();
			debugOutput.append("Attempt to read files failed: ");
			debugOutput.append("\nNulls: " + 
					"Fullbook " + (fullbookFile == null) + ", " + 
					"BBO " + (bboFile == null) + ", " + 
					"Trades " + (tradesFile == null) + ", " + 
					"NBARS " + (nbarsFile == null) + ", " + 
					"LICENSE " + (licenseFile == null));
			
			if(fullbookFile != null) {
				debugOutput.append("\nFullbars exists: " + fullbookFile.exists() + " " + fullbookFile.getAbsolutePath());
			}
			if(nbarsFile != null) {
				debugOutput.append("\nNBARS exists: " + nbarsFile.exists() + " " + nbarsFile.getAbsolutePath());
			}
			if(bboFile != null) {
				debugOutput.append("\nBBO exists: " + bboFile.exists() + " " + bboFile.getAbsolutePath());
			}
			if(tradesFile != null) {
				debugOutput.append("\nTRADES exists: " + tradesFile.exists() + " " + tradesFile.getAbsolutePath());
			}

			if(isSignatureRequired() && licenseFile != null) {
				debugOutput.append("\nLICENSE exists: " + licenseFile.exists() + " " + licenseFile.getAbsolutePath());
			}
			Log.debug(debugOutput.toString());
		} else {
			validationResults.isCorrectFullbook = true;
			validationResults.isCorrectNbar = true;
			validationResults.isCorrectBbo = true;
			validationResults.isCorrectTrades = true;
			validationResults.isCorrectLicense = true;
		}

		// Stream order differs from the parameter order of validateFiles: is is the full book,
		// isss the NBAR file, iss trades and issss BBO.
		try(InputStream is = openStream(fullbookFile); InputStream iss = openStream(tradesFile); InputStream isss = openStream(nbarsFile); InputStream issss = openStream(bboFile)) {
			Log.debug("Nanobars validation start: " + validationResults);
			validateFiles(is, isss, iss, issss, licenseFile, validationResults);
			Log.debug("Nanobars validation finished: " + validationResults);
		} catch (Exception e) {
			Log.error("Error: " + e);
			notifyNotSupported();
			return;
		}
		
		// Signatures are checked only when every file validated and a signature is required; an
		// invalid set skips the check and falls through to the dialog branch below.
		if(!validationResults.isValid() || !isSignatureRequired() || verifySignatures(licenseFile, fullbookFile, nbarsFile, bboFile, tradesFile)) {
			if(validationResults.isValid()) {
				// Playback runs on a new thread, so the merge loop and the wait for symbol
				// selection do not block the caller beyond the start latch.
				new Thread(() -> {
					try(InputStream is = openStream(fullbookFile); InputStream iss = openStream(tradesFile); InputStream isss = openStream(nbarsFile); InputStream issss = openStream(bboFile)) {
						// A second, independent set of streams is needed because replayFiles reads
						// the full book to the end before playMerged starts from the beginning of
						// every file.
						try(InputStream isf = openStream(fullbookFile); InputStream issf = openStream(tradesFile); InputStream isssf = openStream(nbarsFile); InputStream isssss = openStream(bboFile)) {
							replayFiles(isf, isssf, issf, isssss);
							playMerged(is, isss, iss, issss);
						}
					} catch (Exception e) {
						// files were validated before playback started
						Log.error("Error: " + e);
						notifyNotSupported();
						// Releases the waiting login thread so it does not block forever when
						// playback fails before any timestamp was set.
						startLatch.countDown();
						throw new RuntimeException(e);
					}
				}).start();
				
				if(fileChooser != null) {
					fileChooser.hideDialog(true);
					fileChooser = null;
				}
				
				try {
					// Waits until replayFiles sets the first timestamp, which happens before the
					// symbol selection prompt, so login can return while that prompt is still
					// open.
					startLatch.await();
				} catch (InterruptedException e) {
					Log.warn("attempt to start playback was interrupted", e);
					Thread.currentThread().interrupt();
				}
				
				notifyFileLoaded(nbarsFile);			
			} else {
				if(fileChooser != null) {
					fileChooser.updateFiles(
							validationResults.isCorrectFullbook ? fullbookFile : null, 
							validationResults.isCorrectNbar ? nbarsFile : null, 
							validationResults.isCorrectBbo ? bboFile : null, 
							validationResults.isCorrectTrades ? tradesFile : null,
							validationResults.isCorrectLicense ? licenseFile : null,
							validationResults);
				} else {
					// Without an existing dialog, a bad full book file means the input is not this
					// format at all, so it is rejected rather than prompting for the other files.
					if(!validationResults.isCorrectFullbook) {
						Log.debug("File is not nanotick file");
						notifyNotSupported();
					} else {
						fileChooser = new LoadFilesDialog(
								validationResults.isCorrectFullbook ? fullbookFile : null, 
								validationResults.isCorrectNbar ? nbarsFile : null, 
								validationResults.isCorrectBbo ? bboFile : null, 
								validationResults.isCorrectTrades ? tradesFile : null,
								validationResults.isCorrectLicense ? licenseFile : null,
								new LoadFilesDialog.LoadFilesListener() {
							
							@Override
							public void onFilesChosen(File fullbookFile, File nbarsFile, File bboFile, File tradesFile, File licenseFile) {
								// Re-enters the whole check with the user's choices, so a
								// still-invalid set updates the same dialog instead of opening a
								// new one.
								checkAndStartPlayback(fullbookFile, nbarsFile, bboFile, tradesFile, licenseFile);
							}
							
							@Override
							public void onCancel() {
								Log.info("Nanobars file choosing cancelled");
								notifyNotSupported();
							}
						}, validationResults, isSignatureRequired());
						fileChooser.setVisible(true);
					}
				}
			}
		} else {
			Log.error("File signatures are wrong");
			SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null, "Your Chartview supports only Nanotick demo package, but the signature doesn't match. \nIn order to unlock Chartview for non-demo Nanotick data, please visit chartview.example and subscribe to Chartview Advanced", "Signature mismatch", JOptionPane.ERROR_MESSAGE));
			if(fileChooser != null) {
				fileChooser.hideDialog(true);
				fileChooser = null;
			}
			
			notifyNotSupported();
		}
	}
	
	/**
	 * Returns true only if every given file has a license entry whose decrypted bytes equal the
	 * file's computed signature; the first failure returns false.
	 */
	public static boolean verifySignatures(File licenseFile, File... files) {
		Log.info("Checking signatures");
		
		try (BufferedReader br = new BufferedReader(new FileReader(licenseFile))) {
		    String line;
		    
		    
		    Map<String, String> pathToSignatureMap = new HashMap<>();
		    
		    int i = 0;
		    // The counter caps parsing at 10000 lines; the line after the cap is read but not
		    // stored.
		    while ((line = br.readLine()) != null && i++ < 10000) {
		       String[] parts = line.split(",");
		       if(parts.length == 2) {
		    	   String file = parts[0].trim();
		    	   String signatureBase64 = parts[1].trim();
		    	   
		    	   // Entries are keyed by bare file name, not path; if a name appears twice the
		    	   // later line wins.
		    	   pathToSignatureMap.put(file, signatureBase64);
		       } else {
		    	   // A line with a comma inside the name yields more than two parts and is
		    	   // skipped, so that file later fails as having no signature.
		    	   Log.info("License file line \"" + line + "\" wrong format: expected 2 parts, found " + parts.length);
		       }
		       
		    }
		    
		    for(File file : files) {
		    	Log.info("Checking file " + file + " signature...");
		    	
		    	String expectedSignatureEncrypted = pathToSignatureMap.get(file.getName());
		    	if(expectedSignatureEncrypted == null) {
		    		Log.error("Couldn't find expected signature for file " + file.getName() + " in license file");
		    		return false;
		    	}
		    	
		    	byte[] foundSignature = SignatureUtil.computeSignature(file);
		    	
		    	byte[] expectedSignatureEncryptedBytes = SignatureUtil.decodeBase64(expectedSignatureEncrypted);
		    	byte[] expectedSignature;
		    	try {
		    		// The stored value is decrypted with the bundled public key; a value that
		    		// cannot be decrypted counts as a mismatch.
		    		expectedSignature = SignatureUtil.crypt(expectedSignatureEncryptedBytes, publicKey, Cipher.DECRYPT_MODE);
		    	} catch (Exception e) {
		    		Log.error("Can't decrypt, signature wrong!");
		    		return false;
		    	}
		    	
		    	Log.info("expected: " + Base64.getEncoder().encodeToString(expectedSignature));
		    	Log.info("found:    " + Base64.getEncoder().encodeToString(foundSignature));
		    	
		    	if(!Arrays.equals(expectedSignature, foundSignature)) {
		    		Log.error("Signatures don't match!");
		    		return false;
		    	} else {
		    		Log.info("Signature correct");
		    	}
		    }
		} catch (IOException e) {
			Log.error("Error when checking license: " + e.toString());
			return false;
		}
		
		return true;
    }

	/**
	 * Builds a companion file path two directories above the full book file. For example, a full
	 * book file "ABC.NBAR.D10.123.slice" gives prefix "ABC.NBAR.D10.123", parts "ABC." and
	 * "D10.123", and depth "D10". With "E.BBO-C" the rest is ".123", so the result is
	 * BBO/ABC.E.BBO-C.123.csv, falling back to .csv.gz. For "NBAR.H." the whole "D10.123" is kept.
	 */
	private File findDataFile(File fullbookFile, String path, String nbarPrefix) {
		
		String fileName = fullbookFile.getName();
		if(!fileName.contains("NBAR.")) {
			return null;
		}
		
		File parent = fullbookFile;
		if(parent != null) {
			parent = parent.getParentFile();
			if(parent != null) {
				parent = parent.getParentFile();
			}
		}
		
		// The license file is not named after the data files; its path is built directly, four
		// levels above the two-level parent.
		if("license.csv".equals(nbarPrefix)) {
			return new File(parent, path + "/" + nbarPrefix);
		}
		
		File result = null;
		
		String fileNamePrefix = null;
		
		if(parent != null) {
			if(fileName.endsWith("slice.gz")) {
				fileNamePrefix = fileName.substring(0, fileName.length() - ".slice.gz".length());
			} else if(fileName.endsWith("slice")){
				fileNamePrefix = fileName.substring(0, fileName.length() - ".slice".length());
			}
		
			if(fileNamePrefix != null) {
				// split takes a regular expression, so the '.' in "NBAR." matches any character.
				String[] parts = fileNamePrefix.split("NBAR.");
				if(parts.length < 2) {
					return null;
				}
				
				String[] subParts = parts[1].split("\\.");
				if(subParts.length < 1) {
					return null;
				}
				String depth = subParts[0];
				String rest = nbarPrefix.equals("NBAR.H.") ? parts[1] : parts[1].substring(depth.length());
				result = new File(parent, path + "/" + parts[0] + nbarPrefix + rest + ".csv");
				if(!result.exists() || result.isDirectory()) {
					result = new File(parent, path + "/" + parts[0] + nbarPrefix + rest + ".csv.gz");
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Null stands for an absent file; callers rely on try-with-resources skipping null resources.
	 * A ".gz" suffix selects gzip decoding.
	 */
	private InputStream openStream(File file) throws IOException {
		if(file == null || !file.exists()) {
			return null;
		}
		InputStream is = new FileInputStream(file);
		if(file.getName().endsWith(".gz")) {
			is = new GZIPInputStream(is);
		}
		return is;
	}
	
	private void notifyNotSupported() {
		adminListeners.forEach(listener -> listener.onUserMessage(new FileNotSupportedUserMessage()));
	}

	private void notifyFileLoaded(File nbarsFile) {
		// The number after ".NBAR.H." in the NBAR file name is sent to listeners, and is null when
		// it does not parse.
		Integer date = parseDateFromName(nbarsFile.getName());
		adminListeners.forEach(listener -> listener.onUserMessage(new NanobarsFileInfoMessage(new NanobarsFileInfo(date))));		
	}

	
	private Integer parseDateFromName(String name) {
		return parseIntAfter(name, ".NBAR.H.");
	}

	/**
	 * Reads the text between the pattern and the next '.' as an integer. For example
	 * "X.NBAR.H.123.csv" gives 123; without the pattern or a following '.', or with non-digits, it
	 * gives null.
	 */
	private Integer parseIntAfter(String name, String pattern) {
		int idx = name.indexOf(pattern, 0);
		if(idx != -1) {
			int idx2 = name.indexOf(".", idx + pattern.length());
			if(idx2 != -1) {
				String s = name.substring(idx + pattern.length(), idx2);
				try {
					return Integer.parseInt(s);
				} catch (NumberFormatException e) {
					return null;
				}
			}
		}
		return null;
	}
	
	/**
	 * Each file is checked only if it was still marked correct, so a missing file keeps its
	 * earlier state. Failures clear the flag and set an HTML message for the dialog. Record
	 * callbacks are no-ops because only parsing matters here.
	 */
	public void validateFiles(InputStream is, InputStream isss, InputStream iss, InputStream issss, File licenseFile, ValidationResults validationResults) throws IOException, FileFormatException {
		Consumer<Object> c = x -> {};
		
		if(validationResults.isCorrectFullbook) {
			try {
				// The full book must yield at least one record within 20 attempts; the other files
				// may be empty.
				if(!validateReader(new FullBookParser(is, c), 1)) {
					validationResults.isCorrectFullbook = false;
					validationResults.fullbookMessage = "<html><b>Selected file is not valid</b>. Please select a valid file</div></html>";
				}
			} catch (Exception e) {
				validationResults.isCorrectFullbook = false;
				validationResults.fullbookMessage = "<html><b>Selected file is not valid</b>. Please select a valid file</div></html>";
				Log.debug("FullBook error: " + e);
			}
		}
		
		if(validationResults.isCorrectNbar) {
			try {
				if(!validateReader(new NbarsFileReader(isss, c), 0)) {
					validationResults.isCorrectNbar = false;
					validationResults.nbarMessage = "<html><b>Selected file is not valid</b>. Please select a valid file</div></html>";
				}
			} catch (Exception e) {
				validationResults.isCorrectNbar = false;
				validationResults.nbarMessage = "<html><b>Selected file is not valid</b>. Please select a valid file</div></html>";
				Log.info("NBAR error: " + e);
			}
		}
		
		if(validationResults.isCorrectBbo) {
			try {
				if(!validateReader(new BboParser(issss, c), 0)) {
					validationResults.isCorrectBbo = false;
					validationResults.bboMessage = "<html><b>Selected file is not valid</b>. Please select a valid file</div></html>";
				}
			} catch (Exception e) {
				validationResults.isCorrectBbo = false;
				validationResults.bboMessage = "<html><b>Selected file is not valid</b>. Please select a valid file</div></html>";
				Log.info("Bbo error: " + e);
			}
		}
		
		if(validationResults.isCorrectTrades) {
			try {
				if(!validateReader(new TradeParser(iss, c), 0)) {
					validationResults.isCorrectTrades = false;
					validationResults.tradesMessage = "<html><b>Selected file is not valid</b>. Please select a valid file</div></html>";
				}
			} catch (Exception e) {
				validationResults.isCorrectTrades = false;
				validationResults.tradesMessage = "<html><b>Selected file is not valid</b>. Please select a valid file</div></html>";
				Log.info("Trades error: " + e);
			}
		}
		
		if(isSignatureRequired() && validationResults.isCorrectLicense) {
			try (BufferedReader br = new BufferedReader(new FileReader(licenseFile))) {
			    String line;
			    int i = 0;
			    // At most 20 lines are examined, and blank lines are ignored; a non-blank line
			    // without exactly two comma-separated parts fails the license.
			    while ((line = br.readLine()) != null && i < 20) {
			    	line = line.trim();
			    	if(!line.isEmpty()) {
			    		String[] parts = line.split(",");
			    		if(parts.length != 2) {
			    			validationResults.isCorrectLicense = false;
			    			validationResults.licenseMessage = "<html><b>Selected file is not valid</b>. Please select a valid file</div></html>";
			    		}
			    	}
			    }
			} catch (IOException e) {
				validationResults.isCorrectLicense = false;
				validationResults.licenseMessage = "<html><b>Selected file is not valid</b>. Please select a valid file</div></html>";
				Log.info("License error: " + e);
			}
		}
	}

	/**
	 * Reads up to 20 records, calling emit and readNext for each one that has a time. A reader at
	 * its end (Long.MAX_VALUE) is just polled again. Any exception, including too few records,
	 * yields false rather than propagating.
	 */
	private boolean validateReader(AbstractRecordReader r, int linesRequired) {
		try {
			int linesFound = 0;
			for(int i = 0; i < 20; i++) {
				if(r.getNextTime() != Long.MAX_VALUE) {
					r.emit();
					linesFound++;
					r.readNext();
				}
			}
			
			if(linesFound < linesRequired) {
				throw new IllegalStateException("Read " + linesFound + " lines from file, expected minimum of " + linesRequired + " lines");
			} else {
				return true;
			}
		} catch(Exception e) {
			Log.error("Validating: exception " + e);
			return false;
		}
	}
	
	/**
	 * The three smaller readers are opened only so their first timestamps count toward the replay
	 * start time; they are never advanced.
	 */
	void replayFiles(InputStream is, InputStream isss, InputStream iss, InputStream issss) throws IOException, FileFormatException {
		Map<String, SourcedInstrumentInfo> availableInstruments = new HashMap<>();
		
		List<AbstractRecordReader> small = new ArrayList<>();
		small.add(new NbarsFileReader(isss, c -> {}));
		small.add(new BboParser(issss, c -> {}));
		small.add(new TradeParser(iss, c -> {}));
		
		// Only instrument definitions are gathered here. Other records from the full book are
		// parsed and ignored, since actual playback happens later in playMerged.
		AbstractRecordReader big = new FullBookParser(is, c -> {
			if(aborted) {
				return;
			}
			
			if(c.getClass() == NanobarsInstrumentDefinition.class) {
				NanobarsInstrumentDefinition parsed = (NanobarsInstrumentDefinition) c;
				if(availableInstruments.containsKey(parsed.symbol)) {
					aborted = true;
				} else {
					// The offered alias gets a trailing '.', which selectSymbols strips from the
					// user's choices.
					availableInstruments.put(parsed.symbol + ".", new SourcedInstrumentInfo(parsed.symbol, "", "", 1.0, 1.0, parsed.symbol, parsed.securityGroup));
				}
			}
		});
		
		// The earliest first timestamp across all four files; Long.MAX_VALUE means every file is
		// empty, and then nothing is scanned or offered.
		long currentReplayTime = big.getNextTime();
		
		for(AbstractRecordReader smallReader: small) {
			currentReplayTime = Math.min(currentReplayTime, smallReader.getNextTime());
		}
		
		if(currentReplayTime != Long.MAX_VALUE) {
			// Setting the time here also releases the start latch, letting login return before the
			// scan and selection below finish.
			updateTime(currentReplayTime);
			while(!aborted && big.getNextTime() != Long.MAX_VALUE) {
				big.emit();
				big.readNext();
			}
			selectSymbols(availableInstruments);
		}
	}
	
	private boolean isSubscribed(String instrumentAlias) {
		return subscribedSymbols.contains(instrumentAlias);
	}

	/**
	 * Sends a CombinedEvent and then the selector to the admin listeners, then blocks this
	 * playback thread until the selection is made. An interrupt becomes an unchecked exception
	 * that ends playback.
	 */
	private void selectSymbols(Map<String, SourcedInstrumentInfo> availableInstruments) {
		SymbolSelector symbolSelector = new SymbolSelector(availableInstruments, false);
		
		adminListeners.forEach(listener -> listener.onUserMessage(new CombinedEvent()));
		adminListeners.forEach(listener -> listener.onUserMessage(symbolSelector)); 
		
		try {
			symbolSelector.awaitSelection();
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		
		subscribedSymbols.clear();
		// selected aliases carry the trailing '.' added when they were offered
		for(String selectedSymbolAlias : symbolSelector.getSelectedAliases()) {
			// An empty alias is skipped so substring cannot go negative.
			if(selectedSymbolAlias.length() > 0) {
				subscribedSymbols.add(selectedSymbolAlias.substring(0, selectedSymbolAlias.length() - 1));
			}
		}
		
	}	

	/**
	 * Repeatedly takes the first reader, replays one record, advances it and puts it back, so each
	 * step emits the record that reader ordering places next.
	 */
	void playMerged(InputStream is, InputStream isss, InputStream iss, InputStream issss) throws IOException, FileFormatException {
		Consumer<Object> eventSink = o -> dispatchEvent(o);
		
		pendingReaders.add(new FullBookParser(is, eventSink));
		pendingReaders.add(new NbarsFileReader(isss, eventSink));
		pendingReaders.add(new BboParser(issss, eventSink));
		pendingReaders.add(new TradeParser(iss, eventSink));
		
		AbstractRecordReader nextReader = null;
		do {
			synchronized (pendingReaders) {
				if(closed) {
					break;
				}
				// The reader is removed before it advances and re-added afterwards, because a
				// TreeSet entry whose ordering key changes in place would no longer be found at
				// the right position.
				nextReader = pendingReaders.pollFirst();
				if(nextReader != null && nextReader.getNextTime() != Long.MAX_VALUE) {
					// A record earlier than the last replayed one throws, which ends the playback
					// thread through its catch block.
					updateTime(nextReader.getNextTime());
					nextReader.emit();
					nextReader.readNext();
					pendingReaders.add(nextReader);
				} else if(nextReader != null) {
					// An exhausted reader is closed and not re-added, so the loop ends once every
					// reader has reached its end.
					nextReader.close();
				}
			}
		} while(!pendingReaders.isEmpty() && !closed);		
		
		// Reached both at the natural end and after close, so listeners get the end-of-file
		// message in either case.
		fireEndOfFile();
	}
	
	/**
	 * Types are matched by exact class, so a subclass of any handled event falls through to the
	 * exception. Events for unsubscribed symbols are dropped.
	 */
	private void dispatchEvent(Object o) {
		if(o.getClass() == DepthEventAliased.class) {
			DepthEventAliased e = (DepthEventAliased) o;
			if(isSubscribed(e.alias)) {
				// Unlike trades and BBO, depth events do not check whether the instrument exists,
				// so a depth event before its definition throws from getInstrument.
				MarketDataRecord instrument = getInstrument(e.alias);
				
				instrument.side.setLevel(e.isBid, (int)Math.round(scalePrice(e.price, instrument)), e.size);
			}
		} else if(o.getClass() == TradeEventAliasedAnyAggressor.class) {
			TradeEventAliasedAnyAggressor e = (TradeEventAliasedAnyAggressor) o;
			if(isSubscribed(e.alias)) {
				if(instruments.containsKey(e.alias)) {
					MarketDataRecord instrument = getInstrument(e.alias);
					Boolean isBidSnapshot = e.isBidAggressor;
					// When the record carries no aggressor side, the depth tracker decides it from
					// the scaled trade price.
					if(isBidSnapshot == null) {
						isBidSnapshot = instrument.side.isBidAggressor(scalePrice(e.price, instrument));
					}
					fireTrade(e.alias, scalePrice(e.price, instrument), new TradeInfo(false, isBidSnapshot), e.size);
				} else {
					Log.warn("Skipped " + e);
				}
			}
		} else if(o.getClass() == BboAliasedEvent.class) {
			BboAliasedEvent e = (BboAliasedEvent) o;
			if(isSubscribed(e.alias)) {
				if(instruments.containsKey(e.alias)) {
					MarketDataRecord instrument = getInstrument(e.alias);
					instrument.side.setLevel(e.isBid, (int)Math.round(scalePrice(e.entryPrice, instrument)), e.entrySize);
					instrument.side.setBest(e.isBid, (int)Math.round(scalePrice(e.entryPrice, instrument)), e.entrySize);
				} else {
					Log.warn("Skipped " + e);
				}
			}
		} else if(o.getClass() == NanobarsInstrumentDefinition.class) {
			NanobarsInstrumentDefinition e = (NanobarsInstrumentDefinition) o;
			if(isSubscribed(e.symbol)) {
				// Only the first definition of a symbol creates its record and announces it;
				// repeats are ignored.
				if(!instruments.containsKey(e.symbol)) {
					// Depth changes computed by the tracker are forwarded to the data listeners
					// under this symbol.
					DepthTracker2 depthTracker = new DepthTracker2(e.symbol, getSource(), 
							(isBid, price, size) -> fireDepth(e.symbol, isBid, price, size));
					
					MarketDataRecord r = new MarketDataRecord(e.symbol, e.getTickValue(), e.displayFactor, depthTracker);
					instruments.put(e.symbol, r);
					
					fireInstrumentAdded(e.symbol, new InstrumentInfo(e.symbol, null, null, e.getTickValue(), 1, e.symbol, false));
				}
			}
		} else {
			throw new IllegalArgumentException("Unknown event type: " + o.getClass());
		}
	}
	
	/**
	 * Multiplies by the record's size field and divides by its price field; for example a price of
	 * 12.5 with size 1 and price 0.25 gives 50, which callers round to an integer level.
	 */
	private double scalePrice(double price, MarketDataRecord i) {
		return price * i.size / i.price;
	}

	private MarketDataRecord getInstrument(String instrumentAlias) {
		MarketDataRecord instrument = instruments.get(instrumentAlias);
		if(instrument == null) {
			throw new IllegalStateException("Instrument not found for " + instrumentAlias);
		}
		return instrument;
	}

	private void fireInstrumentAdded(String alias, InstrumentInfo instrumentInfo) {
		instrumentListeners.forEach(listener -> listener.onInstrumentAdded(alias, instrumentInfo));		
	}

	private void fireTrade(String instrumentAlias, double price, TradeInfo tradeInfo, int size) {
		dataListeners.forEach(listener -> listener.onTrade(instrumentAlias, price, size, tradeInfo));		
	}
	
	private void fireDepth(String instrumentAlias, boolean isBid, int price, int size) {
		dataListeners.forEach(listener -> listener.onDepth(instrumentAlias, isBid, price, size));
	}
	
	/**
	 * Equal timestamps are accepted. Counting down a latch already at zero has no effect, so only
	 * the first call releases login.
	 */
	private void updateTime(long currentTimeFromFiles) {
		if(currentTimeFromFiles >= currentTime) {
			currentTime = currentTimeFromFiles;
			startLatch.countDown();
		} else {
			// timestamps must not go backwards
			throw new IllegalArgumentException("Timestamps in invalid order: " + currentTimeFromFiles + " < " + currentTime);
		}
	}
	
    private void fireEndOfFile() {
		adminListeners.forEach(listener -> listener.onUserMessage(new FileEndReachedUserMessage()));
	}


	@Override
	public long getCurrentTime() {
		return currentTime;
	}
	
	@Override
	public String getSource() {
		return "Nanobars";
	}

	/**
	 * Holding the pendingReaders lock means close cannot run in the middle of a merge step. The
	 * merge loop sees closed on its next pass and exits without touching the closed readers.
	 */
	@Override
	public void close() {
		synchronized (pendingReaders) {
			closed = true;
			
			pendingReaders.forEach(r -> {
				try {
					r.close();
				} catch (IOException e) {
					Log.error("Error when closing nanboars: " + e);
				}
			});
		}
	}

}
