package velox.api.layer1.data;

import java.util.Arrays;
import java.util.List;

public class OcoOrderSendParameters extends OrderSendParameters {
    public final List<SimpleOrderSendParameters> orders;

    public OcoOrderSendParameters(List<SimpleOrderSendParameters> orders) {
        this.orders = orders;
    }

    public OcoOrderSendParameters(SimpleOrderSendParameters... orders) {
        this(Arrays.asList(orders));
    }

    @Override
    public String toString() {
        return "OcoOrderSendParameters " + orders;
    }
}
