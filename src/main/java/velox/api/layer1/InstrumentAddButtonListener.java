package velox.api.layer1;

public interface InstrumentAddButtonListener {
    void onAddButtonClick();
}
