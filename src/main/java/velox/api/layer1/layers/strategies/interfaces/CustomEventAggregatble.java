package velox.api.layer1.layers.strategies.interfaces;

import velox.api.layer1.activation.Layer1ApiPublic;

@Layer1ApiPublic
public interface CustomEventAggregatble {
    CustomGeneratedEvent getInitialValue(long time);

    void aggregateAggregationWithValue(CustomGeneratedEvent aggregation, CustomGeneratedEvent value);

    void aggregateAggregationWithAggregation(CustomGeneratedEvent aggregationDst, CustomGeneratedEvent aggregationSrc);
}
