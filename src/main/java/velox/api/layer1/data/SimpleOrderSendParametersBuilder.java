package velox.api.layer1.data;

public class SimpleOrderSendParametersBuilder
        extends AbstractSimpleOrderSendParametersBuilder<SimpleOrderSendParametersBuilder> {

    SimpleOrderSendParametersBuilder(SimpleOrderSendParameters params) {
        super(params);
    }
}
