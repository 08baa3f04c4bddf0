/*
 * Replays a text file of comma-separated records, one at a time, to a DepthCallback listener as
 * instrument definitions, trades, depth changes, order updates, executions and user data. The
 * constructor reads the leading "!" directive lines to choose a read mode. It then takes a source
 * id and the first nonzero timestamp from the first data record and passes them to setSourceInfo,
 * and opens dataReader and preloads the first record. Each processNextRecord call dispatches the
 * record held in fields by its tag character, then calls readNextRecord to load the next one and
 * refresh lastTime. Orders and instruments are kept in maps keyed by the file's own ids, and
 * idSuffix is added only to ids handed to the listener.
 */
package velox.bookmap;

import com.univocity.parsers.csv.CsvParser;
import com.univocity.parsers.csv.CsvParserSettings;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

import velox.api.layer1.common.Log;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.OrderDuration;
import velox.api.layer1.data.OrderInfoBuilder;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.OrderStatus;
import velox.api.layer1.data.OrderType;
import velox.api.layer1.data.TradeInfo;
import velox.recorder.DataRecorder;

public class BookmapFileReader extends OrdersFileReader {

	/**
	 * In the SIMPLE modes, date, time and seconds sit in columns 1 to 3 and are merged by
	 * readNextRecord into one nanosecond value. DEFAULT keeps a single timestamp in column 1.
	 * SIMPLE_V2 lines go through the CSV parser, and SIMPLE_V3 adds stop price and stop-triggered
	 * columns to S and U records.
	 */
	static enum ReadMode {
		SIMPLE_V1, SIMPLE_V2, SIMPLE_V3, DEFAULT
	}

	/**
	 * Stays DEFAULT unless a directive line in the header selects another mode; if several appear,
	 * the last one wins.
	 */
	private ReadMode mode = ReadMode.DEFAULT;

	/**
	 * Matched with contains, so the marker may appear anywhere inside a directive line.
	 */
	private final static String
			FORMAT_MODE_SIMPLE_V1 = "!\"Bookmap format v1\"",
			FORMAT_MODE_SIMPLE_V1_REFACTORED = "!BOOKMAP_FORMAT_V1",

			FORMAT_MODE_SIMPLE_V2 = "!BOOKMAP_FORMAT_V2",
			FORMAT_MODE_SIMPLE_V3 = "!BOOKMAP_FORMAT_V3";

	/**
	 * When this directive is present, E records emit only the execution and not the follow-up
	 * order update.
	 */
	private final static String DO_NOT_UPDATE_AFTER_EXECUTION = "!DO_NOT_UPDATE_AFTER_EXECUTION";
	
	/**
	 * Maps the instrument id string from c records to their numeric instrument id.
	 */
	private final HashMap<String,Integer> symbolIds = new HashMap<>();

	/**
	 * Its loadAll flag is ORed with BuildConfig.fullAccess each time a reader is opened.
	 */
	private final ReadOptions2 settings;

	public BookmapFileReader(DepthCallback listener, File file, ReadOptions fileReaderSettings, String idSuffix, ReadOptions2 settings) throws IOException {
		super(listener, file, fileReaderSettings);
		this.idSuffix = idSuffix;
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		this.settings = settings;

		// Used only in SIMPLE_V2 mode; lines are parsed one at a time on the calling thread.
		CsvParserSettings csvRParserSettings = new CsvParserSettings();
		csvRParserSettings.setReadInputOnSeparateThread(false);
		csvParser = new CsvParser(csvRParserSettings);

		// Probe whether the file can be opened with the current options
		try {
			// Only whether this open throws is recorded; readable then decides, through isEnabled,
			// whether market-data records are processed.
			FileOpener.openReader(file, fileReaderSettings, BuildConfig.readerConfig, settings.loadAll | BuildConfig.fullAccess);
			readable = true;
		} catch (IOException e){
			readable = false;
		}

		// Header pass: reads directives and the first data lines, then this reader is closed. Data
		// is read again from the start through dataReader.
		try (BufferedReader r = FileOpener.openReader(file, fileReaderSettings, BuildConfig.readerConfig, settings.loadAll | BuildConfig.fullAccess)) {
			String readDataLine = readDataLine(r);
			// readDataLine already drops blank lines and lines starting with "#", so this loop
			// only sees directives.
			while (readDataLine != null && readDataLine.startsWith("!")) {
				if (readDataLine.contains(FORMAT_MODE_SIMPLE_V1)
						|| readDataLine.contains(FORMAT_MODE_SIMPLE_V1_REFACTORED)) {
					Log.info("Change reading mode to " + ReadMode.SIMPLE_V1);
					mode = ReadMode.SIMPLE_V1;
				} else if (readDataLine.contains(FORMAT_MODE_SIMPLE_V2)) {
					Log.info("Change reading mode to " + ReadMode.SIMPLE_V2);
					mode = ReadMode.SIMPLE_V2;
				} else if (readDataLine.contains(FORMAT_MODE_SIMPLE_V3)) {
					Log.info("Change reading mode to " + ReadMode.SIMPLE_V3);
					mode = ReadMode.SIMPLE_V3;
				} else if (readDataLine.contains(DO_NOT_UPDATE_AFTER_EXECUTION)) {
					noUpdateAfterExecution = true;
					Log.info("Read directive: do not create update after execution");
				} else {
					Log.warn("Unknown directive line: " + readDataLine);
				}
				readDataLine = readDataLine(r);
			}
			// Without full access, a file that failed the probe open is accepted only in SIMPLE_V1
			// or SIMPLE_V2 mode.
			if (mode != ReadMode.SIMPLE_V1 && mode != ReadMode.SIMPLE_V2 && !BuildConfig.fullAccess && !readable) {
				throw new IOException("File format is not supported");
			}
			Log.info("Reading file " + file.getName() + " in " + mode + " mode");
			while ((readDataLine != null) && (readDataLine.isEmpty() || readDataLine.startsWith("!"))) {
				readDataLine = readDataLine(r);
				if (!readDataLine.isEmpty()) {
					Log.info("Discard line: " + readDataLine);
				}
			}
			if (readDataLine != null) {
				String[] items = readDataLine.split(",");
				String sourceId;

				// A first data record tagged 'f' names the source in column 3, so "f,0,x,NT" gives
				// "NT"; any other first record makes the source "IB".
				if (items[0].charAt(0) == 'f') {
					sourceId = items[3];
				} else {
					sourceId = "IB";
				}

				long time = 0L;
				// Keeps reading records until one yields a nonzero timestamp, so leading zero-time
				// records do not set the start time.
				while (readDataLine != null && time == 0L) {
					String[] items2 = readDataLine.split(",");
					switch (mode) {
					case SIMPLE_V1:
					case SIMPLE_V2:
					case SIMPLE_V3:
						time = parseTimestamp(items2[1], items2[2], items2[3]);
						break;
					default:
						time = Long.parseLong(items2[1]);
						break;
					}
					readDataLine = r.readLine();
				}

				// Values at or above 1e18 are kept as they are; smaller ones are scaled by
				// 1,000,000, so 1,600,000,000,000 becomes 1,600,000,000,000,000,000.
				if (time < 1000000000000000000L) {
					time = time * 1000000L;
				}

				setSourceInfo(sourceId, time);

			} else {
				Log.info("File " + file.getName() + " has no relevant data");
			}
		}

		// Opened afresh, so it starts at the first line; readNextRecord skips the directives
		// again. The preload below fills fields and lastTime before the first processNextRecord
		// call.
		this.dataReader = FileOpener.openDataReader(file, BuildConfig.readerConfig, settings.loadAll | BuildConfig.fullAccess);
		readNextRecord();
	}

	/**
	 * Sole source of records after construction; closed by close.
	 */
	private final BufferedReader dataReader;
	private final CsvParser csvParser;

	/**
	 * Last line returned by readDataLine, shared by the header pass and the data pass, and quoted
	 * in error logs.
	 */
	private String currentLine;
	/**
	 * Columns of the current record: column 0 is the tag, column 1 the timestamp as text, and
	 * later columns depend on the tag.
	 */
	private String[] fields;
	/**
	 * Parses a "yyyyMMdd" date and a "HHmmss" time joined by one space; the constructor sets it to
	 * UTC.
	 */
	private final DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd HHmmss");
	/**
	 * Appended to order ids, client ids, execution ids and queue-position ids before they reach
	 * the listener.
	 */
	private String idSuffix;

	/**
	 * Returns the next line that is neither blank after trimming nor starting with "#", or null at
	 * end of input, and stores it in currentLine.
	 */
	private String readDataLine(BufferedReader r) throws IOException {
		do {
			currentLine = r.readLine();
		} while (currentLine != null
				&& (currentLine.startsWith("#") || currentLine.trim().isEmpty()));
		return currentLine;
	}

	/**
	 * Converts the UTC date and time to milliseconds, then to nanoseconds, and adds the third
	 * value as seconds scaled to rounded nanoseconds. For example "20200102", "030405", "0.25"
	 * gives the nanoseconds of 2020-01-02 03:04:05 UTC plus 250,000,000. A date parse failure is
	 * logged and rethrown unchecked.
	 */
	private long parseTimestamp(String dateString, String timeString, String sfString) {
		Double d = Double.parseDouble(sfString);

		try {
			return TimeUnit.MILLISECONDS.toNanos(dateFormat.parse(dateString + " " + timeString).getTime())
					+ Math.round(TimeUnit.SECONDS.toNanos(1L) * d.doubleValue());
		} catch (ParseException e) {
			Log.error("", e);

			throw new RuntimeException("Can't parse date " + dateString + ", " + timeString + ", " + sfString);
		}
	}

	/**
	 * Loads the next non-directive record into fields and updates lastTime. lastTime becomes null
	 * at end of input or on an IOException. Number-format and other unchecked exceptions leave
	 * this method to its caller.
	 */
	private void readNextRecord() {
		try {
			do {
				currentLine = readDataLine(dataReader);
			} while (currentLine != null && currentLine.startsWith("!"));
			if (currentLine == null) {
				lastTime = null;
				return;
			}

			String[] items;
			if(mode == ReadMode.SIMPLE_V2) {
				items = csvParser.parseLine(currentLine);
			}
			else {
				items = currentLine.split(",");
			}

			switch(mode) {
			case SIMPLE_V1:
			case SIMPLE_V2:
			case SIMPLE_V3:
				// The three time columns collapse into one, so fields is two shorter than items:
				// "t,20200102,030405,0.5,7,..." becomes "t,<nanos>,7,...".
				fields = new String[items.length - 2];
				fields[0] = items[0];
				fields[1] = "" + parseTimestamp(items[1], items[2], items[3]);
				System.arraycopy(items, 4, this.fields, 2, this.fields.length - 2);
				break;
			default:
				fields = items;
				break;
			}

			// Every character except digits and dots is removed before parsing, so surrounding
			// quotes or spaces do not matter.
			long time = Long.parseLong(this.fields[1].replaceAll("[^\\.0123456789]", ""));
			if (time < 1000000000000000000L) {
				time = time * 1000000L;
			}

			// A zero timestamp leaves lastTime at the previous record's value.
			if (time != 0L) {
				lastTime = time;
			}
		} catch (IOException e) {
			lastTime = null;
		}
	}

	/**
	 * Records T, q, a, b, d, r, c, m, h, n, t, i, j and L are handled only when this is true. The
	 * order records S, U, F, C, E and note records N are handled regardless.
	 */
	private boolean isEnabled(){
		return BuildConfig.fullAccess || readable;
	}

	@Override
	public void processNextRecord() throws IOException {
		try {
			char tag = this.fields[0].charAt(0);
			String orderId;

			InstrumentHolder instrument;
			int instrumentId;
			switch (tag) {
				case 'S':
					/*
					 * records: "S", orderId, symbol alias, isBuy (1 - buy), price(double),
					 * [stopPrice(double), isStopActivated (0,1)]?, unfilledSize(int)
					 */

					orderId = this.fields[2];

					String symbolAlias = this.fields[3];

					boolean isBuy = Integer.parseInt(this.fields[4]) == 1;
					double price = Double.parseDouble(this.fields[5]);
					// Column index of the unfilled size; it moves to 8 in SIMPLE_V3 because stop
					// price and stop-triggered columns come first.
					int idx = 6;

					double stopPrice = Double.NaN;
					boolean isStopActivated = false;
					if(mode == ReadMode.SIMPLE_V3) {
						stopPrice = Double.parseDouble(this.fields[6]);
						isStopActivated = Integer.parseInt(this.fields[7]) == 1;
						idx = 8;
					}

					// Outside SIMPLE_V3 the stop price stays NaN, so the order resolves to LMT, or
					// to MKT when the price itself is NaN.
					OrderType orderType = resolveOrderType(price, stopPrice);

					OrderInfoBuilder builder = new OrderInfoBuilder(symbolAlias, orderId, isBuy, orderType, null, false);
					builder.setStopPrice(stopPrice);
					builder.setStopTriggered(isStopActivated);
					int unfilled = Integer.parseInt(this.fields[idx]);
					builder.setLimitPrice(price);

					builder.setUnfilled(unfilled);
					builder.setDuration(OrderDuration.GTC);

					builder.setStatus(OrderStatus.WORKING);

					// Keyed by the raw order id, so later U, F, C and E records can find it; a
					// repeated S record replaces the earlier builder.
					ordersById.put(orderId, builder);

					listener.onOrderUpdated(toOrderUpdate(builder.build()));
					break;

				case 'T':
					/*
					 * records: "T", instrumentId, price, size, aggressorSide (1 - buy, -1 - sell),
					 * isSimulated (0,1)
					 */
					if(!isEnabled()){
						break;
					}
					instrumentId = Integer.parseInt(this.fields[2]);
					instrument = instrumentsById.get(instrumentId);
					if (instrument == null) {
						break;
					}

					// For source IB, the instrument's refCount is incremented on each trade and
					// only trades from the second one on are emitted. The counter is shared with t
					// records, and other sources emit every trade.
					if(!this.sourceName.equals("IB") || ++instrument.refCount >= 2) {

						price = Double.parseDouble(this.fields[3]);
						int size = Integer.parseInt(this.fields[4]);
						int aggressor = Integer.parseInt(this.fields[5]);
						boolean isSimulated = Integer.parseInt(this.fields[6]) == 0 ? false : true;

						// Divided by the pip size without rounding, so fractional tick prices
						// reach onTrade: 4500.25 with pips 0.25 gives 18001.0.
						double priceInTicks = price / instrument.info.pips;

						// Aggressor 1 means buy and -1 means sell; any other value lets the depth
						// book infer the side from the price.
						boolean isBid = (aggressor == 1) ? true : (aggressor == -1) ? false : instrument.depthBook.isBidAggressor(priceInTicks);
						TradeInfo tradeInfo = new TradeInfo(isSimulated, isBid);
						listener.onTrade(instrument.symbol, priceInTicks, size, tradeInfo);
					}
					break;

				case 'U':
					/*
					 * records: U, orderId, price(double), [stopPrice(double),
					 * isStopPriceTriggered (0,1)]?, unfilled(int)
					 */
					orderId = this.fields[2];
					// May be null; the stop and unfilled columns are still parsed first, so a
					// malformed line throws even for an unknown order.
					builder = ordersById.get(orderId);

					price = Double.parseDouble(this.fields[3]);
					idx = 4;
					if(mode == ReadMode.SIMPLE_V3) {
						stopPrice = Double.parseDouble(this.fields[4]);
						isStopActivated = Integer.parseInt(this.fields[5]) == 1;
						if(builder != null) {
							builder.setStopPrice(stopPrice);
							builder.setStopTriggered(isStopActivated);
						}
						idx = 6;
					}

					unfilled = Integer.parseInt(this.fields[idx]);

					if (builder == null) {
						Log.debug("order " + orderId + " not found");
						break;
					}

					// A price within 1e-6 of zero, or NaN, keeps the order's previous limit price.
					if (Math.abs(price) < 1.0E-6D || Double.isNaN(price)) {
						price = builder.getLimitPrice();
					}

					builder.setUnfilled(unfilled);
					builder.setLimitPrice(price);

					listener.onOrderUpdated(toOrderUpdate(builder.build()));
					break;

				case 'F':
					/*
					 * records: "F", orderId
					 */
					orderId = this.fields[2];
					builder = ordersById.get(orderId);

					if (builder != null) {
						// Only the status changes; the unfilled size is left as it was.
						builder.setStatus(OrderStatus.FILLED);

						listener.onOrderUpdated(toOrderUpdate(builder.build()));
					} else {
						Log.debug("order " + orderId + " not found");
					}
					break;

				case 'C':
					/*
					 * records: "C", orderId
					 */
					orderId = this.fields[2];
					builder = ordersById.get(orderId);

					if (builder != null) {
						builder.setStatus(OrderStatus.CANCELLED);
						// A cancelled order reports zero unfilled.
						builder.setUnfilled(0);

						listener.onOrderUpdated(toOrderUpdate(builder.build()));
					} else {
						Log.debug("order " + orderId + " not found");
					}
					break;

				case 'E':
					/*
					 * records: E, orderId, price (double), executedSize (int)
					 */
					orderId = this.fields[2];
					price = Double.parseDouble(this.fields[3]);
					int execSize = Integer.parseInt(this.fields[4]);

					builder = ordersById.get(orderId);

					if (builder != null) {
						// Each execution gets a fresh random id plus the suffix, and lastTime is
						// passed for both time arguments.
						ForcedExecutionInfo executionInfo = new ForcedExecutionInfo(orderId.concat(idSuffix), execSize, price,
								UUID.randomUUID().toString().concat(idSuffix), lastTime, false, lastTime);
						listener.onOrderExecuted(executionInfo);

						if(!noUpdateAfterExecution) {
							// Unfilled is reduced by the executed size and clamped at zero:
							// unfilled 3 with execSize 5 gives 0 and status FILLED.
							builder.setUnfilled(Math.max(0, builder.getUnfilled() - execSize));

							if (builder.getUnfilled() == 0) {
								builder.setStatus(OrderStatus.FILLED);
							}

							listener.onOrderUpdated(toOrderUpdate(builder.build()));
						}
					} else {
						Log.debug("order " + orderId + " not found");
					}
					break;

				case 'q':
					/*
					 * q, instrument id, best bid price (double), best bid size (int),
					 * best ask price (double), best ask size (int)
					 */
					if(!isEnabled()){
						break;
					}
					instrumentId = Integer.parseInt(this.fields[2]);
					instrument = instrumentsById.get(instrumentId);
					if (instrument == null) {
						break;
					}

					double pips = instrument.info.pips;

					double bbpPrice = Double.parseDouble(this.fields[3]);
					int bbpSize = Integer.parseInt(this.fields[4]);
					// Bid columns 3 and 4 and ask columns 5 and 6 are each converted to ticks
					// rounded to the nearest integer: 4500.30 / 0.25 = 18001.2 becomes 18001.
					instrument.depthBook.setBest(true, (int)Math.round(bbpPrice / pips), bbpSize);

					double bbPrice = Double.parseDouble(this.fields[5]);
					int bbSize = Integer.parseInt(this.fields[6]);
					instrument.depthBook.setBest(false, (int)Math.round(bbPrice / pips), bbSize);
					break;

				case 'a':
				case 'b':
					if(!isEnabled()){
						break;
					}

					// 'b' sets the best bid and 'a' the best ask from columns 3 and 4.
					boolean isBid = (tag == 'b');

					instrumentId = Integer.parseInt(this.fields[2]);
					instrument = instrumentsById.get(instrumentId);
					if (instrument == null) {
						break;
					}

					double orderPrice = Double.parseDouble(this.fields[3]);
					int sizeOfNewOrder = Integer.parseInt(this.fields[4]);
					int priceInTicks = (int)Math.round(orderPrice / instrument.info.pips);

					instrument.depthBook.setBest(isBid, priceInTicks, sizeOfNewOrder);
					break;

				case 'd':
					/*
					 * d, instrument id, order side, order id, order position, price, size
					 */
					if(!isEnabled()){
						break;
					}
					{
						instrumentId = Integer.parseInt(this.fields[2]);
						instrument = instrumentsById.get(instrumentId);
						if (instrument == null) {
							break;
						}

						// Column layout depends on the source. NT and IQFeed use columns 3 to 7,
						// and IB uses the same order shifted by four when the record has more than
						// eight columns. TT and CQG throw, which the outer catch logs, and any
						// other source is ignored.
						if (this.sourceName.equals("NT") || this.sourceName.equals("IQFeed")) {
							int orderSide = Integer.parseInt(this.fields[3]);

							int orderId1 = Integer.parseInt(this.fields[4]);
							int i = Integer.parseInt(this.fields[5]);
							priceInTicks = (int) Math.round(Double.parseDouble(this.fields[6]) / instrument.info.pips);
							int orderSize = Integer.parseInt(this.fields[7]);

							instrument.tradeBook.update(orderId1, orderSide, i, priceInTicks, orderSize);
						} else if (this.sourceName.equals("IB")) {
							int shift = (this.fields.length > 8) ? 4 : 0;
							int orderSide = Integer.parseInt(this.fields[3 + shift]);
							int orderId2 = Integer.parseInt(this.fields[4 + shift]);
							int mmid = Integer.parseInt(this.fields[5 + shift]);
							priceInTicks = (int) Math.round(Double.parseDouble(this.fields[6 + shift]) / instrument.info.pips);
							int ordersize = Integer.parseInt(this.fields[7 + shift]);

							instrument.tradeBook.update(orderId2, orderSide, mmid, priceInTicks, ordersize);
						} else if ((this.sourceName.equals("TT")) || (this.sourceName.equals("CQG"))) {
							throw new RuntimeException("Unsupported");
						}
					}
					break;

				case 'r':
					/*
					 * r, instrument id, IsBuy (0-ask, 1-bid), Price, Size
					 */
					if(!isEnabled()) {
						break;
					}

					instrumentId = Integer.parseInt(this.fields[2]);
					instrument = instrumentsById.get(instrumentId);
					if (instrument == null) {
						break;
					}

					isBid = Integer.parseInt(this.fields[3]) == 1;

					double orderPrice2 = Double.parseDouble(this.fields[4]);
					int orderSize2 = Integer.parseInt(this.fields[5]);
					priceInTicks = (int) Math.round(orderPrice2 / instrument.info.pips);

					// Sets one price level, with side from column 3 and price rounded to ticks.
					instrument.depthBook.setLevel(isBid, priceInTicks, orderSize2);
					break;

				case 'c':
					if(!isEnabled()){
						break;
					}

					/*
					 * c, instrument id, exchange, alias, type, price step, [multiplier]?
					 */
					String id = null;
					String alias = null;
					String alias1 = null;
					String caption = null;
					// For every listed source, id and alias come from column 4, alias1 from column
					// 3 and caption from column 5. TT keeps only the text after the first space as
					// alias, so "X Y" becomes "Y", and an unlisted source leaves all four null.
					instrumentId = Integer.parseInt(this.fields[2]);
					if (this.sourceName.equals("REC")) {
						id = this.fields[4];
						alias = this.fields[4];
						alias1 = this.fields[3];
						caption = this.fields[5];
					} else if (this.sourceName.equals("IB")) {
						id = this.fields[4];
						alias = this.fields[4];
						alias1 = this.fields[3];
						caption = this.fields[5];
					} else if (this.sourceName.equals("TT")) {
						id = this.fields[4];
						alias = this.fields[4].substring(this.fields[4].indexOf(" ") + 1);
						alias1 = this.fields[3];
						caption = this.fields[5];
					} else if (this.sourceName.equals("CQG")) {
						id = this.fields[4];
						alias = this.fields[4];
						alias1 = this.fields[3];
						caption = this.fields[5];
					} else if (this.sourceName.equals("S5")) {
						id = this.fields[4];
						alias = this.fields[4];
						alias1 = this.fields[3];
						caption = this.fields[5];
					} else if (this.sourceName.equals("NT")) {
						id = this.fields[4];
						alias = this.fields[4];
						alias1 = this.fields[3];
						caption = this.fields[5];
					} else if (this.sourceName.equals("IQFeed")) {
						id = this.fields[4];
						alias = this.fields[4];
						alias1 = this.fields[3];
						caption = this.fields[5];
					} else if (this.sourceName.equals("Rithmic")) {
						id = this.fields[4];
						alias = this.fields[4];
						alias1 = this.fields[3];
						caption = this.fields[5];
					}
					double pipSize = Double.parseDouble(this.fields[6]);
					// The multiplier in column 7 is optional and defaults to 1.
					double multiplier = Double.parseDouble((this.fields.length > 7) ? this.fields[7] : "1");
					// For IB and NT, the multiplier is truncated to an int and raised to at least
					// 1; a result of 1 is replaced from contractMultiplier. For example "1.0" with
					// alias "ES" gives 50, and 0.5 truncates to 0, is raised to 1, then is looked
					// up.
					if(sourceName.equals("IB") || sourceName.equals("NT"))
					{
						multiplier = Math.max(1, (int)multiplier);
						if(multiplier == 1)
						{
							multiplier = contractMultiplier(alias);
						}
					}
					symbolIds.put(id, instrumentId);
					InstrumentInfo info = new InstrumentInfo(alias, alias1, caption, pipSize, multiplier, null, false);
					instrument = new InstrumentHolder(id, getSourceName(), info, listener);

					// A repeated c record with the same numeric id replaces the holder and its
					// books.
					instrumentsById.put(instrumentId, instrument);
					listener.onInstrumentAdded(id, info);
					break;

				case 'm':
					/*
					 * m, notes mapping
					 */
					if(!isEnabled()){
						break;
					}
					// Column 2 text is passed as bytes in the platform default charset under a
					// fixed key; h and n records do the same under their own keys.
					byte[] mapping = this.fields[2].getBytes();
					listener.onUserBytes("JSNotesMapping", mapping);
					break;

				case 'h':
					/*
					 * h, notes dates data
					 */
					if(!isEnabled()){
						break;
					}
					byte[] dates = this.fields[2].getBytes();
					listener.onUserBytes("JSNotesDates", dates);
					break;

				case 'n':
					/*
					 * n, notes data
					 */
					if(!isEnabled()){
						break;
					}
					byte[] data = this.fields[2].getBytes();
					listener.onUserBytes("JSNotesData", data);
					break;

				// The f header was already used by the constructor to choose the source, so it is
				// ignored here.
				case 'f':
					break;
				case 't':
					if(!isEnabled()){
						break;
					}

					/*
					 * t, instrument id, price and size (positions depend on the source),
					 * [aggressor side (1 - buy, -1 - sell)]?
					 */
					instrumentId = Integer.parseInt(this.fields[2]);
					instrument = instrumentsById.get(instrumentId);
					if (instrument == null) {
						break;
					}

					// Same IB rule as T records: only trades from the second one per instrument
					// are emitted, using the shared refCount.
					if(this.sourceName.equals("IB") && ++instrument.refCount < 2) {
						break;
					}
					int size;
					// NT puts price and size in columns 3 and 4; every other source uses columns 4
					// and 5.
					if (this.sourceName.equals("NT")) {
						price = Double.parseDouble(this.fields[3]);
						size = Integer.parseInt(this.fields[4]);
					} else {
						price = Double.parseDouble(this.fields[4]);
						size = Integer.parseInt(this.fields[5]);
					}
					int aggressor = 0;
					// Only TT and CQG read an optional aggressor in column 6; other sources keep
					// 0, so the depth book infers the side. CQG sizes are raised to at least 1.
					if ((this.sourceName.equals("TT")) || (this.sourceName.equals("CQG"))) {
						if (this.fields.length > 6) {
							aggressor = Integer.parseInt(this.fields[6]);
						}
						if (this.sourceName.equals("CQG")) {
							size = Math.max(1, size);
						}
					}

					double priceInTicks2 = price / instrument.info.pips;
					boolean isBid2 = (aggressor == 1) ? true : (aggressor == -1) ? false : instrument.depthBook.isBidAggressor(priceInTicks2);
					TradeInfo tradeInfo2 = new TradeInfo(false, isBid2);
					listener.onTrade(instrument.symbol, priceInTicks2, size, tradeInfo2);
					break;
				case 'i':
					/*
					 * i, instrument id, isBuy (0,1), priceAndSizes
					 */
					if(!isEnabled()){
						break;
					}
					instrumentId = Integer.parseInt(this.fields[2]);
					instrument = instrumentsById.get(instrumentId);
					if (instrument == null) {
						break;
					}
					boolean isBuy1 = Integer.parseInt(this.fields[3])==1;
					int fronIndex = 4;
					int depthSize = this.fields.length-fronIndex;
					if(depthSize>0){
						InstrumentHolder levelsInstrument = instrument;
						ArrayList<DepthBook.DepthLevel> newLevels = new ArrayList<>();
						for(int j = fronIndex; j < this.fields.length; j++) {
							// Each column is "price_size" with the price already an integer tick
							// value, for example "18001_5".
							String[] sizePiece= this.fields[j].split("_");
							int levelPrice = Integer.parseInt(sizePiece[0]);
							int levelSize=Integer.parseInt(sizePiece[1]);
							newLevels.add(new DepthBook.DepthLevel(levelPrice, levelSize));
						}
						// Levels are applied in DepthLevel's natural order for bids and in reverse
						// order for asks.
						Collections.sort(newLevels, isBuy1? null : Collections.reverseOrder());
						newLevels.forEach(p -> levelsInstrument.depthBook.setLevel(isBuy1, p.price, p.size));
					}
					break;
				case 'j':
					/*
					 * j, instrument id, isBuy (0,1), priceAndSizes
					 */
					if(!isEnabled()){
						break;
					}
					instrumentId = Integer.parseInt(this.fields[2]);
					instrument = instrumentsById.get(instrumentId);
					if (instrument == null) {
						break;
					}
					boolean isBuy2 = Integer.parseInt(this.fields[3])==1;
					int frontInd = 4;
					// Prices and sizes alternate in the columns after index 4; integer division
					// drops an odd trailing column, so five columns give two levels.
					int depthSize2 = (this.fields.length-frontInd)/2;

					if(depthSize2>0){
						InstrumentHolder levelsInstrument = instrument;
						ArrayList<DepthBook.DepthLevel> newLevels = new ArrayList<>(depthSize2);
						for(int j = 0; j < depthSize2; j++) {
							int levelPrice = Integer.parseInt(fields[frontInd+j*2]);
							int levelSize=Integer.parseInt(fields[frontInd+j*2+1]);
							newLevels.add(new DepthBook.DepthLevel(levelPrice, levelSize));
							// Each level is applied in file order as it is read, then again in
							// sorted order below.
							levelsInstrument.depthBook.setLevel(isBuy2, levelPrice, levelSize);
						}
						Collections.sort(newLevels, isBuy2? null : Collections.reverseOrder());
						newLevels.forEach(p -> levelsInstrument.depthBook.setLevel(isBuy2, p.price, p.size));
					}
					break;
				case 'L':
					if(isEnabled()){
						String features2Tag = this.fields[2];
						String features2Base64 = this.fields[3];

						// Column 3 is decoded from Base64; an invalid string throws
						// IllegalArgumentException, which the outer catch logs.
						byte[] features2 = Base64.getDecoder().decode(features2Base64);

						// For this tag the payload is re-encoded with idSuffix added to its id and
						// the queue position unchanged; payloads under other tags are forwarded as
						// decoded.
						if ("OrderQueuePositionUpdate".equals(features2Tag)) {
							// Append the id suffix to the order id

							try (RecordReader recordReader = new RecordReader(new ByteArrayInputStream(features2))) {
								String uuid = recordReader.readNullableString();
								int queuePosition = recordReader.readInt();

								try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
									try (BinaryRecordWriter tmpWriter = new BinaryRecordWriter(baos)) {
										tmpWriter.writeString(uuid + idSuffix);
										tmpWriter.writeInt(queuePosition);
										tmpWriter.close();
										features2 = baos.toByteArray();
									}
								}
							}
						}

						listener.onUserBytes(features2Tag, features2);
					}
					break;
				case 'N':
					String note = this.fields[2];
					String link = this.fields[3];
					// Column 4 "1" gives true and "0" gives false; an empty value or anything else
					// gives null. Empty min or max price columns become NaN.
					Boolean currentPrice = StringUtils.isEmpty(this.fields[4]) ? null : this.fields[4].equals("1") ? Boolean.TRUE : this.fields[4].equals("0") ? Boolean.FALSE : null;
					double minPrice = StringUtils.isEmpty(this.fields[5]) ? Double.NaN : Double.parseDouble(this.fields[5]);
					double maxPrice = StringUtils.isEmpty(this.fields[6]) ? Double.NaN : Double.parseDouble(this.fields[6]);

					String title = this.fields[7];
					byte[] data1 = DataRecorder.serializeTextData(link, note, currentPrice, minPrice, maxPrice, title);
					// Stamped with the current record's time from lastTime.
					listener.onUserMessage(new TimedPayload("TextData", data1, lastTime));
					break;
				default:
					Log.debug("invalid tag:" + tag);
			}
		} catch (Exception e) {
			Log.error("run(): error in line: " + currentLine, e);
		}
		readNextRecord();
	}

	/**
	 * NaN marks an absent price: neither price gives MKT, only a stop gives STP, only a limit
	 * gives LMT, and both give STP_LMT.
	 */
	private OrderType resolveOrderType(double price, double stopPrice) {
		OrderType orderType;
		if(Double.isNaN(price) && Double.isNaN(stopPrice)) {
			orderType = OrderType.MKT;
		}
		else if(Double.isNaN(price) && !Double.isNaN(stopPrice)){
			orderType = OrderType.STP;
		}
		else if(!Double.isNaN(price) && Double.isNaN(stopPrice)){
			orderType = OrderType.LMT;
		}
		else {
			orderType = OrderType.STP_LMT;
		}
		return orderType;
	}

	/**
	 * A missing client id is replaced by one generated once per raw order id and kept in
	 * clientIdsByOrder, so every update of an order carries the same one. Order and client ids
	 * then get idSuffix, and the update is stamped with lastTime.
	 */
	private ForcedOrderInfoUpdate toOrderUpdate(OrderInfoUpdate orderInfoUpdate) throws IOException {
		String clientId = orderInfoUpdate.clientId;
		if (clientId == null) {
			clientId = clientIdsByOrder.get(orderInfoUpdate.orderId);
			if (clientId == null) {
				clientId = UUID.randomUUID().toString();
				clientIdsByOrder.put(orderInfoUpdate.orderId, clientId);
			}
		}
		orderInfoUpdate = orderInfoUpdate.toBuilder()
				.setOrderId(orderInfoUpdate.orderId.concat(idSuffix))
				.setClientId(clientId.concat(idSuffix))
				.build();
		return new ForcedOrderInfoUpdate(orderInfoUpdate, lastTime);
	}

	@Override
	public void close() throws IOException {
		dataReader.close();
	}

	/**
	 * Fixed table keyed by instrument alias, returning 1 for any alias not listed. It is used only
	 * when an IB or NT multiplier resolves to 1.
	 */
	private int contractMultiplier(String symbol)
	{
		switch(symbol){
			case "ES":
				return 50;
			case "NQ":
				return 20;
			case "CL":
				return 100;
			case "GC":
				return 100;
			case "SI":
				return 5000;
			case "HG":
				return 25000;
			case "GE":
				return 250000;
			default:
				return 1;
		}
	}

	/**
	 * Set by the constructor's probe open and read through isEnabled.
	 */
	private boolean readable = false;
	/**
	 * Filled by c records under the numeric id from column 2; records naming an unknown id are
	 * skipped.
	 */
	private final HashMap<Integer,InstrumentHolder> instrumentsById = new HashMap<>();
	/**
	 * Keyed by raw order ids without the suffix.
	 */
	private final HashMap<String, OrderInfoBuilder> ordersById = new HashMap<>();
	/**
	 * Client ids generated by toOrderUpdate, keyed by raw order id.
	 */
	private Map<String, String> clientIdsByOrder = new HashMap<>();
	/**
	 * Set by the DO_NOT_UPDATE_AFTER_EXECUTION directive during the header pass.
	 */
	private boolean noUpdateAfterExecution;

}
