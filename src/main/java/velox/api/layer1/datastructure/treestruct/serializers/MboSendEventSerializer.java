package velox.api.layer1.datastructure.treestruct.serializers;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import velox.bookmap.MboSendEvent;

public class MboSendEventSerializer {

    public void serialize(MboSendEvent event, DataOutput out) throws IOException {
        out.writeUTF(event.orderId);
        out.writeBoolean(event.isBid);
        out.writeInt(event.price);
        out.writeInt(event.size);
    }

    public MboSendEvent deserialize(long time, DataInput in) throws IOException {
        return new MboSendEvent(time, in.readUTF(), in.readBoolean(), in.readInt(), in.readInt());
    }
}
