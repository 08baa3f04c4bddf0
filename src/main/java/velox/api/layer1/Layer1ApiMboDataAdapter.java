package velox.api.layer1;

import velox.api.layer1.activation.Layer1ApiPublic;

@Layer1ApiPublic
public interface Layer1ApiMboDataAdapter extends Layer1ApiMboDataListener {

    @Override
    default void onMboSend(String alias, String orderId, boolean isBid, int price, int size) {}

    @Override
    default void onMboReplace(String alias, String orderId, int price, int size) {}

    @Override
    default void onMboCancel(String alias, String orderId) {}

}
