package velox.api.layer1.datastructure.treestruct.serializers;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import velox.bookmap.MboCancelEvent;

public class MboCancelEventSerializer {

    public void serialize(MboCancelEvent event, DataOutput out) throws IOException {
        out.writeUTF(event.orderId);
    }

    public MboCancelEvent deserialize(long time, DataInput in) throws IOException {
        return new MboCancelEvent(time, in.readUTF());
    }
}
