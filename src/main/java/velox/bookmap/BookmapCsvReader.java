/*
 * Replays a recorded CSV market-data file as listener events, one record per call. The constructor
 * reads the leading '!' directive lines to choose a read mode and flags, then finds the first
 * nonzero timestamp to register the source. After that it opens a separate record reader and loads
 * the first record. Each run2 call dispatches the loaded record on its first character into
 * instrument, depth, trade, order, text or raw-data events, then calls advance to parse the next
 * record into fields and timestamp. Instrument state, order builders and client ids persist across
 * calls, so depth and trade records for an instrument are skipped until its definition record has
 * been read.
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

/**
 * A reader for Bookmap CSV format
 */
public final class BookmapCsvReader extends ReaderModule {
	
	/**
	 * Chosen from header directives. The three simple modes carry date, time and seconds columns
	 * that advance folds into one timestamp, while DEFAULT expects the timestamp already in the
	 * second column.
	 */
	enum ReadMode {
		SIMPLE_V1,
		SIMPLE_V2,
		SIMPLE_V3,
		DEFAULT
	}
	
	/**
	 * Stays DEFAULT unless a header directive changes it.
	 */
	private ReadMode mode = ReadMode.DEFAULT;
	
	/**
	 * Filled from instrument definition records, keyed by symbol.
	 */
	private final HashMap<String, Integer> symbolIds = new HashMap<>();
	
	/**
	 * Instrument id to its tick size, depth book and trackers; records naming an id absent here do
	 * nothing.
	 */
	private final HashMap<Integer, InstrumentState> instrumentsById = new HashMap<>();
	/**
	 * Order builders that cancel, update, execution and fill records look up by their order id
	 * column, then mutate and rebuild.
	 */
	private final HashMap<String, OrderInfoBuilder> orderBuilders = new HashMap<>();
	
	private final BufferedReader reader;
	private final CsvParser csvParser;
	/**
	 * Set as a side effect by readNextLine for both the header scan and advance; run2 logs it when
	 * a record fails.
	 */
	private String line;
	/**
	 * Current record columns: column 0 is the tag, column 1 the timestamp as text, and the rest
	 * depend on the tag.
	 */
	private String[] fields;
	
	/**
	 * Parses the date and time columns of the simple modes; the constructor sets it to UTC, so
	 * results do not depend on the host time zone.
	 */
	private final DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd HHmmss");
	/**
	 * Appended to order, client, execution and queue-position ids before they reach the listener.
	 */
	private String idSuffix;
	
	/**
	 * Generated client id per order id, so every update of one order carries the same client id.
	 */
	private Map<String, String> clientIds = new HashMap<>();
	
	/**
	 * Set by a header directive; when true, execution records emit only the execution and leave
	 * the order's unfilled size and status untouched.
	 */
	private boolean noUpdateAfterExecution;
	/**
	 * True when a trial opening of the file succeeds; together with offline mode it gates most
	 * market-data records through hasData.
	 */
	private boolean hasAlternateReader = false;
	
	
	public BookmapCsvReader(NoOpLayer1Listener listener, File file, FileSettings fileSettings,
			String idSuffix, ReaderFlag readerFlag) throws IOException {
		super(listener, file, fileSettings);
		this.idSuffix = idSuffix;
		
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		CsvParserSettings csvParserSettings = new CsvParserSettings();
		csvParserSettings.setReadInputOnSeparateThread(false);
		csvParser = new CsvParser(csvParserSettings);
		
		// Only whether this opening succeeds or throws is recorded; the returned reader is not
		// used.
		try {
			FileOpener.openReader(file, fileSettings, AppCredentials.accessFlags,
					readerFlag.enabled | AppCredentials.offlineMode);
			hasAlternateReader = true;
		} catch (IOException e) {
			hasAlternateReader = false;
		}
		
		// The header scan uses its own reader, closed on exit; records are later read through a
		// separate reader, and advance skips directive lines on its own.
		try (BufferedReader header = FileOpener.openReader(file, fileSettings, AppCredentials.accessFlags,
				readerFlag.enabled | AppCredentials.offlineMode)) {
			String line = readNextLine(header);
			// Each known directive sets the mode or the no-update flag; a later mode directive
			// overrides an earlier one, and unknown directives are only logged.
			while (line != null && line.startsWith("!")) {
				if (line.contains("!\"Bookmap format v1\"") || line.contains("!BOOKMAP_FORMAT_V1")) {
					Log.info("Change reading mode to SIMPLE_V1");
					mode = ReadMode.SIMPLE_V1;
				} else if (line.contains("!BOOKMAP_FORMAT_V2")) {
					Log.info("Change reading mode to SIMPLE_V2");
					mode = ReadMode.SIMPLE_V2;
				} else if (line.contains("!BOOKMAP_FORMAT_V3")) {
					Log.info("Change reading mode to SIMPLE_V3");
					mode = ReadMode.SIMPLE_V3;
				} else if (line.contains("!DO_NOT_UPDATE_AFTER_EXECUTION")) {
					noUpdateAfterExecution = true;
					Log.info("Read directive: do not create update after execution");
				} else {
					Log.warn("Unknown directive line: " + line);
				}
				line = readNextLine(header);
			}
			
			// The first two simple modes are always accepted; the third simple mode and DEFAULT
			// need offline mode or a working alternate reader, otherwise construction fails.
			if ((mode != ReadMode.SIMPLE_V1) && (mode != ReadMode.SIMPLE_V2)) {
				if (!AppCredentials.offlineMode && !hasAlternateReader) {
					throw new IOException("File format is not supported");
				}
			}
			
			Log.info("Reading file " + file.getName() + " in " + mode + " mode");
			
			while (line != null && (line.isEmpty() || line.startsWith("!"))) {
				line = readNextLine(header);
				if (!line.isEmpty()) {
					Log.info("Discard line: " + line);
				}
			}
			if (line != null) {
				// The first record decides the source id: a record tagged 'f' names it in the
				// fourth column, and any other tag falls back to a fixed id.
				String[] split = line.split(",");
				String sourceId;
				if (split[0].charAt(0) == 'f') {
					sourceId = split[3];
				} else {
					sourceId = "IB";
				}
				long startTime = 0;
				// Walks records until one yields a nonzero start time. In the simple modes the
				// time comes from the date, time and seconds columns; otherwise it is the second
				// column parsed as a long.
				while (line != null && startTime == 0) {
					split = line.split(",");
					
					switch (mode) {
					case SIMPLE_V1:
					case SIMPLE_V2:
					case SIMPLE_V3:
						startTime = parseTimestamp(split[1], split[2], split[3]);
						break;
					default:
						startTime = Long.parseLong(split[1]);
						break;
					}
					line = header.readLine();
				}
				// Values below 10^18 are scaled by a million. For example, 1,700,000,000,000
				// becomes 1,700,000,000,000,000,000, while a value at 10^18 or above is kept as
				// is.
				if (startTime < 1000000000000000000L) {
					startTime *= 1000000;
				}
				setSourceInfo(sourceId, startTime);
			} else {
				Log.info("File " + file.getName() + " has no relevant data");
			}
		}
		
		// advance loads the first record here, so fields and timestamp are ready before the first
		// run2 call.
		reader = FileOpener.openRecordReader(file, AppCredentials.accessFlags,
				readerFlag.enabled | AppCredentials.offlineMode);
		advance();
	}
	
	/**
	 * Skips lines starting with '#' and blank or whitespace-only lines, and returns null at end of
	 * input; the result is also stored in the line field.
	 */
	private String readNextLine(BufferedReader reader) throws IOException {
		do {
			line = reader.readLine();
		} while ((line != null) && (line.startsWith("#") || line.trim().isEmpty()));
		return line;
	}
	
	/**
	 * Adds the fractional seconds column to the parsed date and time, both in nanoseconds. For
	 * example, seconds 1.5 adds 1,500,000,000 to the parsed value. An unparsable date or time is
	 * logged and rethrown as an unchecked exception.
	 */
	private long parseTimestamp(String date, String time, String seconds) {
		Double sec = Double.parseDouble(seconds);
		try {
			return (TimeUnit.MILLISECONDS.toNanos(dateFormat.parse(date + " " + time).getTime()))
					+ (Math.round(sec * TimeUnit.SECONDS.toNanos(1)));
		} catch (ParseException e) {
			Log.error("", e);
			throw new RuntimeException("Can't parse date " + date + ", " + time + ", " + seconds);
		}
	}
	
	/**
	 * Loads the next non-directive record into fields and timestamp; at end of input or on an I/O
	 * error, timestamp becomes null.
	 */
	private void advance() {
		try {
			do {
				line = readNextLine(reader);
			} while ((line != null) && line.startsWith("!"));
			if (line == null) {
				timestamp = null;
				return;
			} else {
				
				String[] args;
				// Only the second simple mode uses the CSV parser, so quoted columns are honored
				// there; the other modes split on every comma.
				if (mode == ReadMode.SIMPLE_V2) {
					args = csvParser.parseLine(line);
				} else {
					args = line.split(",");
				}
				
				switch (mode) {
				case SIMPLE_V1:
				case SIMPLE_V2:
				case SIMPLE_V3:
					// Simple-mode rows carry date, time and seconds in columns 1 to 3, which are
					// folded into one timestamp column, so the row shrinks by two. For example,
					// tag,date,time,sec,a,b becomes tag,ts,a,b, and the later columns then line up
					// with the default layout.
					fields = new String[args.length - 2];
					fields[0] = args[0];
					fields[1] = "" + parseTimestamp(args[1], args[2], args[3]);
					System.arraycopy(args, 4, fields, 2, fields.length - 2);
					break;
				default:
					fields = args;
					break;
				}
				
				// Keeps only digits and dots before parsing, so surrounding quotes or spaces are
				// dropped.
				long timestampParsed = Long.parseLong(fields[1].replaceAll("[^\\.0123456789]", ""));
				if (timestampParsed < 1000000000000000000L) {
					timestampParsed *= 1000000;
				}
				// A zero timestamp leaves the previous timestamp in place, so that record is
				// reported at the prior time.
				if (timestampParsed != 0) {
					timestamp = timestampParsed;
				}
			}
		} catch (IOException e) {
			timestamp = null;
		}
	}
	
	/**
	 * Gates the market-data and raw-data records; order and text records are handled regardless.
	 */
	private boolean hasData() {
		return AppCredentials.offlineMode || hasAlternateReader;
	}
	
	/**
	 * Handles the record loaded by the previous advance, then advances. Any exception while
	 * handling is logged with the line, and that record is skipped rather than ending the replay.
	 */
	@Override
	public final void run2() throws IOException {
		try {
			char c = fields[0].charAt(0);
			switch (c) {
			case 'C':
				// order cancel
				String orderId = fields[2];
				OrderInfoBuilder orderInfo = orderBuilders.get(orderId);
				if (orderInfo != null) {
					orderInfo.setStatus(OrderStatus.CANCELLED);
					// Unfilled is zeroed so the cancelled order shows no remaining size.
					orderInfo.setUnfilled(0);
					OrderInfoUpdate orderInfoUpdate = orderInfo.build();
					OrderUpdateEvent orderUpdate = toOrderUpdate(orderInfoUpdate);
					listener.onOrderUpdated(orderUpdate);
				} else {
					Log.debug("order " + orderId + " not found");
				}
				break;
			
			case 'S':
				// order submit
				String symbol = fields[2];
				String alias = fields[3];
				// The side column is 1 for buy; any other value means sell.
				boolean isBuy = (Integer.parseInt(fields[4]) == 1);
				double limitPrice = Double.parseDouble(fields[5]);
				double stopPrice = Double.NaN;
				boolean stopTriggered = false;
				int childInd = 6;
				// The third simple mode adds stop price and stop-triggered columns, which moves
				// the size column from index 6 to 8.
				if (mode == ReadMode.SIMPLE_V3) {
					stopPrice = Double.parseDouble(fields[6]);
					stopTriggered = Integer.parseInt(fields[7]) == 1;
					childInd = 8;
				}

				// A NaN column marks an absent price: no prices gives market, stop only gives
				// stop, limit only gives limit, and both give stop-limit.
				OrderType orderType = Double.isNaN(limitPrice) && Double.isNaN(stopPrice)
						? OrderType.MKT
						: Double.isNaN(limitPrice) && !Double.isNaN(stopPrice)
							? OrderType.STP
							: !Double.isNaN(limitPrice) && Double.isNaN(stopPrice)
								? OrderType.LMT
								: OrderType.STP_LMT;
				orderInfo = new OrderInfoBuilder(alias, symbol, isBuy, orderType, null, false);
				orderInfo.setStopPrice(stopPrice);
				orderInfo.setStopTriggered(stopTriggered);
				int size = Integer.parseInt(fields[childInd]);
				orderInfo.setLimitPrice(limitPrice);
				orderInfo.setUnfilled(size);
				orderInfo.setDuration(OrderDuration.GTC);
				orderInfo.setStatus(OrderStatus.WORKING);
				orderBuilders.put(symbol, orderInfo);
				OrderUpdateEvent orderUpdate = toOrderUpdate(orderInfo.build());
				listener.onOrderUpdated(orderUpdate);
				break;
			
			case 'U':
				// order update
				orderId = fields[2];
				orderInfo = orderBuilders.get(orderId);
				double lp = Double.parseDouble(fields[3]);
				
				// In the third simple mode, stop price and trigger come before the size column,
				// which is then at index 6; otherwise size is at index 4.
				if (mode == ReadMode.SIMPLE_V3) {
					double newStopPrice = Double.parseDouble(fields[4]);
					boolean triggered = Integer.parseInt(fields[5]) == 1;
					if (orderInfo != null) {
						orderInfo.setStopPrice(newStopPrice);
						orderInfo.setStopTriggered(triggered);
					}
					childInd = 6;
				} else {
					childInd = 4;
				}
				
				int remainingSize = Integer.parseInt(fields[childInd]);
				if (orderInfo != null) {
					// A limit-price column of zero (within 1e-6) or NaN keeps the order's existing
					// limit price.
					double remainingPrice = (Math.abs(lp) < 0.000001) || Double.isNaN(lp)
							? orderInfo.getLimitPrice()
							: lp;
					orderInfo.setUnfilled(remainingSize);
					orderInfo.setLimitPrice(remainingPrice);
					orderUpdate = toOrderUpdate(orderInfo.build());
					listener.onOrderUpdated(orderUpdate);
				} else {
					Log.debug("order " + orderId + " not found");
				}
				break;
			
			case 'E':
				// order execution
				String ordId = fields[2];
				double price = Double.parseDouble(fields[3]);
				int execSize = Integer.parseInt(fields[4]);
				orderInfo = orderBuilders.get(ordId);
				if (orderInfo != null) {
					// Each execution gets a random id with the suffix, and the record timestamp is
					// passed as both time arguments.
					ExecutionReplayInfo execInfo = new ExecutionReplayInfo(ordId.concat(idSuffix),
							execSize, price,
							UUID.randomUUID().toString().concat(idSuffix), timestamp.longValue(), false,
							timestamp.longValue());
					listener.onOrderExecuted(execInfo);
					if (!noUpdateAfterExecution) {
						// Unfilled drops by the executed size but never below zero, and reaching
						// zero marks the order filled. For example, 10 unfilled minus an execution
						// of 4 leaves 6; a later execution of 7 leaves 0 and FILLED.
						orderInfo.setUnfilled(Math.max(0, orderInfo.getUnfilled() - execSize));
						if (orderInfo.getUnfilled() == 0) {
							orderInfo.setStatus(OrderStatus.FILLED);
						}
						orderUpdate = toOrderUpdate(orderInfo.build());
						listener.onOrderUpdated(orderUpdate);
					}
				} else {
					Log.debug("order " + ordId + " not found");
				}
				break;
			
			case 'F':
				// order filled
				ordId = fields[2];
				orderInfo = orderBuilders.get(ordId);
				if (orderInfo != null) {
					// Marks the order filled without touching its unfilled size.
					orderInfo.setStatus(OrderStatus.FILLED);
					orderUpdate = toOrderUpdate(orderInfo.build());
					listener.onOrderUpdated(orderUpdate);
				} else {
					Log.debug("order " + ordId + " not found");
				}
				break;
			
			case 'b':
				if (!hasData()) {
					break;
				}
				// The tag is 'b' here, so isAsk is false and the level goes to the bid side. Price
				// is converted to ticks by rounding price over tick size; 100.25 with 0.25 pips
				// gives 401.
				boolean isAsk = (c == 'a');
				int instrumentId = Integer.parseInt(fields[2]);
				InstrumentState state = instrumentsById.get(instrumentId);
				if (state != null) {
					price = Double.parseDouble(fields[3]);
					size = Integer.parseInt(fields[4]);
					final int ticks = (int) Math.round(price / state.instrumentInfo.pips);
					
					state.depthBook.setLevel(!isAsk, ticks, size);
				}
				break;
			
			case 'j':
				if (!hasData()) {
					break;
				}
				instrumentId = Integer.parseInt(fields[2]);
				state = instrumentsById.get(instrumentId);
				if (state != null) {
					isBuy = (Integer.parseInt(fields[3]) == 1);
					// Columns from index 4 are tick/size pairs; the integer division drops an odd
					// trailing column.
					if ((fields.length - 4) / 2 > 0) {
						ArrayList<DepthBook.PriceLevel> levels = new ArrayList<>((fields.length - 4) / 2);
						for (int i = 0; i < (fields.length - 4) / 2; i++) {
							final int ticks = Integer.parseInt(fields[4 + i * 2]);
							final int s = Integer.parseInt(fields[4 + i * 2 + 1]);
							levels.add(new DepthBook.PriceLevel(ticks, s));
							state.depthBook.updateLevel(isBuy, ticks, s);
						}
						
						Collections.sort(levels, isBuy ? null : Collections.reverseOrder());
						final InstrumentState levelState = state;
						final boolean bidSide = isBuy;
						levels.forEach(level -> levelState.depthBook.updateLevel(bidSide, level.price, level.size));
					}
				}
				break;
			
			case 'i':
				if (!hasData()) {
					break;
				}
				instrumentId = Integer.parseInt(fields[2]);
				state = instrumentsById.get(instrumentId);
				if (state != null) {
					isBuy = (Integer.parseInt(fields[3]) == 1);
					if (fields.length - 4 > 0) {
						ArrayList<DepthBook.PriceLevel> levels = new ArrayList<>();
						for (int i = 4; i < fields.length; i++) {
							// Each column from index 4 is one level written as ticks_size; for
							// example, 401_7 means size 7 at tick 401. Levels are sorted by
							// PriceLevel's natural order for bids and in reverse for asks before
							// being applied.
							String[] split = fields[i].split("_");
							final int ticks = Integer.parseInt(split[0]);
							final int s = Integer.parseInt(split[1]);
							levels.add(new DepthBook.PriceLevel(ticks, s));
						}
						
						Collections.sort(levels, isBuy ? null : Collections.reverseOrder());
						final InstrumentState levelState = state;
						final boolean bidSide = isBuy;
						levels.forEach(level -> levelState.depthBook.updateLevel(bidSide, level.price, level.size));
					}
				}
				break;
			
			case 'r':
				if (!hasData()) {
					break;
				}
				instrumentId = Integer.parseInt(fields[2]);
				state = instrumentsById.get(instrumentId);
				if (state != null) {
					// Unlike the 'b' and 'a' tags, the side comes from a column here, and the
					// level is applied with updateLevel instead of setLevel.
					boolean isBid = (Integer.parseInt(fields[3]) == 1);
					price = Double.parseDouble(fields[4]);
					int levelSize = Integer.parseInt(fields[5]);
					final int ticks = (int) Math.round(price / state.instrumentInfo.pips);
					
					state.depthBook.updateLevel(isBid, ticks, levelSize);
				}
				break;
			
			case 'q':
				if (!hasData()) {
					break;
				}
				instrumentId = Integer.parseInt(fields[2]);
				state = instrumentsById.get(instrumentId);
				if (state != null) {
					final double pips = state.instrumentInfo.pips;
					// Quote record: bid price and size are in columns 3 and 4, ask price and size
					// in columns 5 and 6, and both prices are rounded to ticks.
					state.depthBook.setLevel(true, (int) Math.round(Double.parseDouble(fields[3]) / pips),
							Integer.parseInt(fields[4]));
					state.depthBook.setLevel(false, (int) Math.round(Double.parseDouble(fields[5]) / pips),
							Integer.parseInt(fields[6]));
				}
				break;
			
			case 'd':
				if (!hasData()) {
					break;
				}
				instrumentId = Integer.parseInt(fields[2]);
				state = instrumentsById.get(instrumentId);
				if (state != null) {
					// The source id decides the column layout of depth updates.
					if (sourceId.equals("NT") || sourceId.equals("IQFeed")) {
						int operationType = Integer.parseInt(fields[3]);
						int level = Integer.parseInt(fields[4]);
						int side = Integer.parseInt(fields[5]);
						price = Double.parseDouble(fields[6]);
						size = Integer.parseInt(fields[7]);
						final int ticks = (int) Math.round(price / state.instrumentInfo.pips);
						state.depthTracker.applyUpdate(operationType, level, side, ticks, size);
					} else if (sourceId.equals("IB")) {
						// For this source, rows longer than eight columns carry four extra columns
						// before the operation type, so every index shifts by four.
						int shift = fields.length > 8 ? 4 : 0;
						int operationType = Integer.parseInt(fields[3 + shift]);
						int level = Integer.parseInt(fields[4 + shift]);
						int side = Integer.parseInt(fields[5 + shift]);
						price = Double.parseDouble(fields[6 + shift]);
						size = Integer.parseInt(fields[7 + shift]);
						final int ticks = (int) Math.round(price / state.instrumentInfo.pips);
						state.depthTracker.applyUpdate(operationType, level, side, ticks, size);
					} else if (sourceId.equals("TT") || sourceId.equals("CQG")) {
						throw new RuntimeException("Unsupported");
					}
				}
				break;

			case 't':
				if (!hasData()) {
					break;
				}
				instrumentId = Integer.parseInt(fields[2]);
				state = instrumentsById.get(instrumentId);
				if (state != null) {
					int flag = 0;
					// For this source, the first trade of each instrument is dropped: the counter
					// becomes 1, which is below 2, and every later trade passes. 'T' records share
					// the same counter.
					if (sourceId.equals("IB") && (++state.counter < 2)) {
						break;
					} else {
						if (sourceId.equals("NT")) {
							price = Double.parseDouble(fields[3]);
							size = Integer.parseInt(fields[4]);
						} else {
							price = Double.parseDouble(fields[4]);
							size = Integer.parseInt(fields[5]);
						}
						if (sourceId.equals("TT") || sourceId.equals("CQG")) {
							if (fields.length > 6) {
								flag = Integer.parseInt(fields[6]);
							}
							if (sourceId.equals("CQG")) {
								size = Math.max(1, size);
							}
						}
					}
					// Trade price stays fractional in ticks. The flag picks the aggressor (1 buy,
					// -1 sell); any other value makes the depth book infer it.
					final double ticks = price / state.instrumentInfo.pips;
					isBuy = (flag == 1)
							? true
							: (flag == -1)
								? false
								: state.depthBook.isBidAggressor(ticks);
					TradeInfo tradeInfo = new TradeInfo(false, isBuy);
					listener.onTrade(state.symbol, ticks, size, tradeInfo);
				}
				break;
			
			case 'T':
				if (!hasData()) {
					break;
				}
				instrumentId = Integer.parseInt(fields[2]);
				state = instrumentsById.get(instrumentId);
				if (state != null) {
					if (sourceId.equals("IB") && (++state.counter < 2)) {
						break;
					} else {
						price = Double.parseDouble(fields[3]);
						size = Integer.parseInt(fields[4]);
						int side = Integer.parseInt(fields[5]);
						int flag = Integer.parseInt(fields[6]);
						final double ticks = price / state.instrumentInfo.pips;
						isBuy = (side == 1)
								? true
								: (side == -1)
									? false
									: state.depthBook.isBidAggressor(ticks);
						// The side column picks the aggressor the same way as for 't', and a
						// nonzero flag column becomes TradeInfo's first argument.
						TradeInfo tradeInfo = new TradeInfo(flag != 0, isBuy);
						listener.onTrade(state.symbol, ticks, size, tradeInfo);
					}
				}
				break;
			
			case 'c':
				if (!hasData()) {
					break;
				}
				symbol = null;
				alias = null;
				String exchange = null;
				String type = null;
				instrumentId = Integer.parseInt(fields[2]);
				// Each listed source reads exchange, symbol and type from columns 3 to 5. Only one
				// source takes the alias as the text after the first space of the symbol, so "X
				// ABC" gives ABC. An unlisted source leaves all four values null.
				if (sourceId.equals("REC")) {
					symbol = alias = fields[4];
					exchange = fields[3];
					type = fields[5];
				} else if (sourceId.equals("IB")) {
					symbol = alias = fields[4];
					exchange = fields[3];
					type = fields[5];
				} else if (sourceId.equals("TT")) {
					alias = fields[4].substring(fields[4].indexOf(" ") + 1);
					symbol = fields[4];
					exchange = fields[3];
					type = fields[5];
				} else if (sourceId.equals("CQG") || sourceId.equals("S5")) {
					symbol = alias = fields[4];
					exchange = fields[3];
					type = fields[5];
				} else if (sourceId.equals("NT")) {
					symbol = alias = fields[4];
					exchange = fields[3];
					type = fields[5];
				} else if (sourceId.equals("IQFeed")) {
					symbol = alias = fields[4];
					exchange = fields[3];
					type = fields[5];
				} else if (sourceId.equals("Rithmic")) {
					symbol = alias = fields[4];
					exchange = fields[3];
					type = fields[5];
				}
				final double pips = Double.parseDouble(fields[6]);
				// The multiplier column is optional and defaults to 1.
				double multiplier = Double.parseDouble((fields.length > 7) ? fields[7] : "1");
				
				if ((sourceId.equals("IB") || sourceId.equals("NT"))) {
					// For these sources, the multiplier is truncated to an integer and raised to
					// at least 1. If it ends up as 1, a fixed table keyed by alias supplies it,
					// and aliases outside the table keep 1. For example, 0.5 becomes 1, and then
					// alias ES gives 50.
					if ((multiplier = Math.max(1, (int) multiplier)) == 1) {
						switch (alias) {
						case "ES":
							multiplier = 50;
							break;
						case "GC":
							multiplier = 100;
							break;
						case "NQ":
							multiplier = 20;
							break;
						case "CL":
							multiplier = 100;
							break;
						case "SI":
							multiplier = 5000;
							break;
						case "GE":
							multiplier = 250000;
							break;
						case "HG":
							multiplier = 25000;
							break;
						}
					}
				}

				symbolIds.put(symbol, instrumentId);
				InstrumentInfo info = new InstrumentInfo(alias, exchange, type, pips, multiplier, null, false);
				// A repeated definition replaces the earlier state for that id, including its
				// depth book.
				state = new InstrumentState(symbol, getSourceId(), info, listener);
				instrumentsById.put(instrumentId, state);
				listener.onInstrumentAdded(symbol, info);
				break;
			
			case 'N':
				symbol = fields[2];
				alias = fields[3];
				
				// Trade flag column: 1 gives true and 0 gives false; empty or any other value
				// leaves null.
				Boolean isTrade = null;
				if (!StringUtils.isEmpty(fields[4])) {
					if (fields[4].equals("1")) {
						isTrade = true;
					} else if (fields[4].equals("0")) {
						isTrade = false;
					}
				}
				
				double bid = StringUtils.isEmpty(fields[5]) ? Double.NaN : Double.parseDouble(fields[5]);
				double ask = StringUtils.isEmpty(fields[6]) ? Double.NaN : Double.parseDouble(fields[6]);
				String comment = fields[7];
				// The text record is re-encoded and emitted as a timed user message at the current
				// record time.
				byte[] data = DataRecorder.encodeTextData(alias, symbol, isTrade, bid, ask, comment);

				listener.onUserMessage(new TimedPayload("TextData", data, timestamp));
				break;
			
			case 'L':
				if (!hasData()) {
					break;
				}
				String label = fields[2];
				String content = fields[3];
				// Column 3 is Base64; a decoding failure is caught by the outer handler and the
				// record is skipped.
				byte[] payload = Base64.getDecoder().decode(content);
				if ("OrderQueuePositionUpdate".equals(label)) {
					// order ids inside the payload also get the id suffix
					try (BinaryReader in = new BinaryReader(new ByteArrayInputStream(payload))) {
						// Reads an id string and a position int, then writes them back with the
						// suffix on the id and the position unchanged.
						String id = in.readString();
						int position = in.readInt();
						try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
							try (DataOutput dos = new DataOutput(out)) {
								dos.writeString(id + idSuffix);
								dos.writeInt(position);
							}
							payload = out.toByteArray();
						}
					}
				}
				listener.onRawData(label, payload);
				break;
			
			case 'm':
				if (!hasData()) {
					break;
				}
				// Column 2 is passed on as bytes in the platform default charset, the same way for
				// the two tags below.
				payload = fields[2].getBytes();
				listener.onRawData("JSNotesMapping", payload);
				break;
			
			case 'n':
				if (!hasData()) {
					break;
				}
				payload = fields[2].getBytes();
				listener.onRawData("JSNotesData", payload);
				break;
			
			case 'h':
				if (!hasData()) {
					break;
				}
				payload = fields[2].getBytes();
				listener.onRawData("JSNotesDates", payload);
				break;
			
			case 'a':
				if (!hasData()) {
					break;
				}
				// The tag is 'a' here, so isAsk is true and the level goes to the ask side.
				isAsk = (c == 'a');
				instrumentId = Integer.parseInt(fields[2]);
				state = instrumentsById.get(instrumentId);
				if (state != null) {
					price = Double.parseDouble(fields[3]);
					size = Integer.parseInt(fields[4]);
					final int ticks = (int) Math.round(price / state.instrumentInfo.pips);
					
					state.depthBook.setLevel(!isAsk, ticks, size);
				}
				break;
			
			// The constructor already read the source id from this row, so it produces no event
			// here.
			case 'f':
				break;
			
			default:
				Log.debug("invalid tag:" + c);
			}
		} catch (Exception e) {
			Log.error("run(): error in line: " + line, e);
		}
		
		// Runs after the handler even if it threw, so each call moves on to the next record.
		advance();
	}
	
	/**
	 * Gives each order a stable client id: the update's own if present, else the one cached for
	 * the order id, else a new random one that is then cached. Order and client ids get the
	 * suffix, and the event carries the current record timestamp.
	 */
	private OrderUpdateEvent toOrderUpdate(OrderInfoUpdate orderInfoUpdate) throws IOException {
		String clientId = orderInfoUpdate.clientId;
		if (clientId == null) {
			clientId = clientIds.get(orderInfoUpdate.orderId);
			if (clientId == null) {
				clientId = UUID.randomUUID().toString();
				clientIds.put(orderInfoUpdate.orderId, clientId);
			}
		}
		OrderInfoUpdate res = orderInfoUpdate.toBuilder()
				.setOrderId(orderInfoUpdate.orderId.concat(idSuffix))
				.setClientId(clientId.concat(idSuffix)).build();
		return new OrderUpdateEvent(res, timestamp);
	}
	
	@Override
	public final void close() throws IOException {
		// Closes only the record reader; the constructor's header reader closes when the
		// constructor finishes.
		reader.close();
	}
}
