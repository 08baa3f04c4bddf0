/*
 * Wraps four API user-message types as named BboUserMessage records carrying a serialized byte
 * payload for recording. Any other object passes through unchanged. Aliases in indicator
 * definitions and text data go through customAliasCreator, while queue positions instead get
 * suffix appended to the order id.
 */
package velox.bookmap;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.function.Function;

import velox.api.layer0.data.IndicatorDefinitionUserMessage;
import velox.api.layer0.data.IndicatorPointUserMessage;
import velox.api.layer0.data.OrderQueuePositionUserMessage;
import velox.api.layer0.data.TextDataMessage;
import velox.recorder.DataRecorder;

public class UserMessageConverter {

	/**
	 * Each matching branch replaces object with the wrapped form; unmatched types fall through and
	 * are returned as given.
	 */
	public static Object convertForRecording(Object object, String suffix, Function<String, String> customAliasCreator) {

		if (object instanceof OrderQueuePositionUserMessage) {
			OrderQueuePositionUserMessage cast = (OrderQueuePositionUserMessage) object;
			try (ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
					BinaryRecordWriter metadata = new BinaryRecordWriter(byteOutputStream)) {

				metadata.writeString(cast.orderId + suffix);
				metadata.writeInt(cast.position);
				// Closed before the bytes are read, so the payload is complete; try-with-resources
				// closes it again afterwards.
				metadata.close();
				byte[] content = byteOutputStream.toByteArray();
				object = new BboUserMessage("OrderQueuePositionUpdate", content);
			} catch (IOException e1) {
				// Writes go to an in-memory stream, so an IOException is not expected and is
				// rethrown unchecked.
				throw new RuntimeException("Not supposed to happen", e1);
			}
		} else if (object instanceof IndicatorDefinitionUserMessage) {
			IndicatorDefinitionUserMessage cast = (IndicatorDefinitionUserMessage) object;
			try {
				byte[] content = DataRecorder.serializeIndicatorDefinition(cast.id, customAliasCreator.apply(cast.alias), cast.indicatorName,
						cast.mainLineStyleMask, cast.mainLineStyleMultiplier, cast.mainLineWidth, cast.lineColor,
						cast.rightLineStyleMask, cast.rightLineStyleMultiplier, cast.rightLineWidth, cast.icon,
						cast.iconOffsetX, cast.iconOffsetY, cast.showOnMainChart, cast.valueFormat);
				object = new BboUserMessage("UserIndicatorDefinition.3", content);
			} catch (IOException e1) {
				throw new RuntimeException("Not supposed to happen", e1);
			}
		} else if (object instanceof IndicatorPointUserMessage) {
			IndicatorPointUserMessage cast = (IndicatorPointUserMessage) object;

			try (ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(byteOutputStream)) {
				// DataOutputStream writes big-endian: four bytes of id, then eight of price, for a
				// 12-byte payload.
				dos.writeInt(cast.id);
				dos.writeDouble(cast.price);

				byte[] content = byteOutputStream.toByteArray();
				object = new BboUserMessage("UserIndicatorPoint.3", content);
			} catch (IOException e1) {
				throw new RuntimeException("Not supposed to happen", e1);
			}
		} else if (object instanceof TextDataMessage) {
			try {
				TextDataMessage cast = (TextDataMessage) object;
				byte[] content = DataRecorder.serializeTextData(customAliasCreator.apply(cast.alias), cast.source,
						cast.isBid, cast.price, cast.size, cast.data);
				object = new BboUserMessage("TextData", content);
			} catch (IOException e) {
				throw new RuntimeException("Not supposed to happen", e);
			}
		}

		return object;
	}

	public static boolean isRecordedType(String type) {
		// Accepts TextData plus the unversioned, .1, .2 and .3 names of both indicator types.
		// convertForRecording emits only the .3 names, and OrderQueuePositionUpdate is not in this
		// list.
		return "TextData".equals(type)
				|| "UserIndicatorDefinition".equals(type)
				|| "UserIndicatorDefinition.1".equals(type)
				|| "UserIndicatorDefinition.2".equals(type)
				|| "UserIndicatorDefinition.3".equals(type)
				|| "UserIndicatorPoint".equals(type)
				|| "UserIndicatorPoint.1".equals(type)
				|| "UserIndicatorPoint.2".equals(type)
				|| "UserIndicatorPoint.3".equals(type);
	}
}
