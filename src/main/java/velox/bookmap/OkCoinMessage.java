/*
 * Decodes one OkCoin text message into typed OkCoinMessage objects with Gson. getMessages tries
 * the array message types in order, then the single heartbeat type. Each candidate is parsed,
 * build() converts its raw JSON arrays into trades or depth levels, and it is then checked and
 * stamped with its class name and the local receive time. A JsonSyntaxException from parsing or
 * from these checks means "not this type" and moves on to the next candidate.
 */
package velox.bookmap;

import com.google.gson.JsonArray;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

public class OkCoinMessage extends MessageBase {
	
	/**
	 * Order matters: the first array type that parses and passes its checks is the one returned.
	 */
	private static Class<?>[] classArrays = new Class<?>[] {
			OkCoinChannelAccepted[].class,
			OkCoinTradeSequence[].class,
			OkCoinDepthSequence[].class
	};
	
	private static Class<?>[] classes = new Class<?>[] {
			OkCoinHeartBeat.class
	};

	public class DataChannelAccepted {
		public boolean result;
		public String channel;
		
		@Override
		public String toString() {
			return "DataChannelAccepted [result=" + result + ", channel=" + channel + "]";
		}
	}
	
	public class OkCoinChannelAccepted extends OkCoinMessage {
		public DataChannelAccepted data;
		public String channel;
		
		@Override
		public String toString() {
			return "OkCoinChannelAccepted [data=" + data + ", channel=" + channel + "]";
		}
	}

	public class OkCoinTradeSequence extends OkCoinMessage implements Buildable {
		public JsonArray[] data;

		public String channel;

		public List<OkCoinTrade> trades;
		
		@Override
		public String toString() {
			return "OkCoinTradeSequence [channel=" + channel + ", trades=" + trades + "]";
		}
		
		/**
		 * Turns each raw trade array into an OkCoinTrade and drops the raw arrays; isBuild then
		 * marks the conversion as done.
		 */
		@Override
		public void build() {
			trades = new ArrayList<>();
			for (JsonArray array : data) {
				trades.add(new OkCoinTrade(array));
			}
			data = null;
			isBuild = true;
		}

		public boolean isBuild;
		@Override
		public boolean isBuilt() {
			return isBuild;
		}
	}

	public class OkCoinTrade extends Trade2 {

		public long id;
		
		public String time;
		
		/**
		 * Expects [id, price, size, time, side], so [1, 6500.5, 0.2, "12:00:01", "bid"] gives a
		 * bid trade. Any other length throws a RuntimeException, which getMessages does not catch.
		 */
		public OkCoinTrade(JsonArray array) {
			if (array.size() == 5) {
				id = array.get(0).getAsLong();
				price = array.get(1).getAsDouble();
				size = array.get(2).getAsDouble();
				time = array.get(3).getAsString();
				isBid = array.get(4).getAsString().equals("bid");
			} else {
				throw new RuntimeException("OkCoinDepth param num not valid");
			}
		}
		
		@Override
		public String toString() {
			return "OkCoinTrade [id=" + id + ", time=" + time + ", size=" + size + ", price=" + price + ", isBid="
					+ isBid + "]";
		}
	}
	
	public class OkCoinDepthSequence extends OkCoinMessage implements Buildable {
		public DepthData data;

		public String channel;

		public class DepthData implements Buildable {
			
			public JsonArray[] asks;
			
			public JsonArray[] bids;
			
			public long timestamp;

			public List<OkCoinDepth> depthes;
			
			@Override
			public String toString() {
				return "DepthData [depthes=" + depthes + "]";
			}
			
			@Override
			public void build() {
				// Missing asks or bids throw a JsonSyntaxException, so getMessages treats the
				// message as some other type. Asks are added to depthes before bids.
				if (asks == null || bids == null) {
					throw new JsonSyntaxException("wrong parsed");
				}
				depthes = new ArrayList<>();
				for (JsonArray array : asks) {
					depthes.add(new OkCoinDepth(array, false));
				}
				for (JsonArray array : bids) {
					depthes.add(new OkCoinDepth(array, true));
				}
				asks = null;
				bids = null;
				isBuild = true;
			}
			
			public boolean isBuild;
			@Override
			public boolean isBuilt() {
				return isBuild;
			}
		}
		
		@Override
		public String toString() {
			return "OkCoinDepthSequence [data=" + data + ", channel=" + channel + "]";
		}
		
		@Override
		public void build() {
			// Delegates to DepthData, whose isBuild flag is also what isBuilt reports.
			data.build();
		}

		@Override
		public boolean isBuilt() {
			return data.isBuild;
		}
	}

	public class OkCoinDepth extends Depth {
		
		/**
		 * Each depth array is [price, size]; the side comes from whether the array sat in bids or
		 * in asks.
		 */
		public OkCoinDepth(JsonArray array, boolean isBid) {
			price = array.get(0).getAsDouble();
			size = array.get(1).getAsDouble();
			this.isBid = isBid;
		}
		
		@Override
		public String toString() {
			return "OkCoinDepth [size=" + size + ", price=" + price + ", isBid=" + isBid + "]";
		}
	}

	public class OkCoinHeartBeat extends OkCoinMessage {
		String event;
		
		@Override
		public String toString() {
			return "OkCoinHeartBeat [event=" + event + "]";
		}
	}
	
	public static OkCoinMessage[] getMessages(String message, long localTimestamp) {
		OkCoinMessage[] res = null;
		// res is reset to null on each failure, so a partly processed array from a rejected type
		// is never returned.
		for (Class<?> classz : classArrays) {
			try {
				res = (OkCoinMessage[]) GSON.fromJson(message, classz);
				for (OkCoinMessage m : res) {
					if (m instanceof Buildable) {
						((Buildable)m).build();
					}
					if (m instanceof OkCoinChannelAccepted) {
						// A channel-accepted message whose inner data has no channel is rejected,
						// so the next type gets tried.
						if (((OkCoinChannelAccepted)m).data.channel == null) {
							throw new JsonSyntaxException("wrong parsed");
						}
					}
					m.messageType = m.getClass().getSimpleName();
					m.timestamp = localTimestamp;
				}
				break;
			} catch (JsonSyntaxException ex) {
				// not this message type, try the next one
				res = null;
			}
		}
		// An array type that matched is returned even when the array is empty.
		if (res != null) {
			return res;
		}
		OkCoinMessage singleMessage = null;
		for (Class<?> classz : classes) {
			try {
				singleMessage = (OkCoinMessage) GSON.fromJson(message, classz);
				if (singleMessage instanceof Buildable) {
					((Buildable)singleMessage).build();
				}
				if (singleMessage instanceof OkCoinChannelAccepted) {
					if (((OkCoinChannelAccepted)singleMessage).data.channel == null) {
						throw new JsonSyntaxException("wrong parsed");
					}
				}
				singleMessage.messageType = singleMessage.getClass().getSimpleName();
				singleMessage.timestamp = localTimestamp;
				if (singleMessage != null) {
					break;
				}
			} catch (JsonSyntaxException ex) {
				// not this message type, try the next one
			}
		}
		// null means that no known type matched.
		return singleMessage != null ? new OkCoinMessage[] {singleMessage} : null;
	}

}
