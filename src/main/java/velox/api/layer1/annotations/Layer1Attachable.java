package velox.api.layer1.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import velox.api.layer1.activation.Layer1ApiPublic;

/**
 * ATTACHABLES
 *
 * There are two flavors - with or without execution.
 * <li> With execution, you can send/receive market data, draw stuff and process events
 * <li> Without execution, you can't but your code affects market data stream
 *
 * With execution...
 *
 * You have access to all events from Layer1DataProviderAdapter and LayerOneDataWriter
 * All the data that you send from your attachable will be shown on screen
 * You can block/change data before it reaches strategies marked by Layer1TradingStrategy!
 *
 * Without execution....
 *
 * You can send market data only via sendUpstreamData
 * You can receive/process market data from Layer1DataProviderListener only
 *
 * */
@Layer1ApiPublic
@Retention(RetentionPolicy.RUNTIME)
public @interface Layer1Attachable {
}
