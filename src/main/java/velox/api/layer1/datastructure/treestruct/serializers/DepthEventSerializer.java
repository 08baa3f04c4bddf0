package velox.api.layer1.datastructure.treestruct.serializers;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import velox.bookmap.DepthEvent;

public class DepthEventSerializer {

    public void serialize(DepthEvent event, DataOutput out) throws IOException {
        out.writeBoolean(event.isBid);
        out.writeInt(event.price);
        out.writeInt(event.size);
    }

    public DepthEvent deserialize(long time, DataInput in) throws IOException {
        return new DepthEvent(time, in.readBoolean(), in.readInt(), in.readInt());
    }
}
