package velox.api.layer1.datastructure.treestruct.serializers;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import velox.bookmap.MboReplaceEvent;

public class MboReplaceEventSerializer {

    public void serialize(MboReplaceEvent event, DataOutput out) throws IOException {
        out.writeUTF(event.orderId);
        out.writeInt(event.price);
        out.writeInt(event.size);
    }

    public MboReplaceEvent deserialize(long time, DataInput in) throws IOException {
        return new MboReplaceEvent(time, in.readUTF(), in.readInt(), in.readInt());
    }
}
