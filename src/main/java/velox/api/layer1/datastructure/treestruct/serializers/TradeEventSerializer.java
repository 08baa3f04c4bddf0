package velox.api.layer1.datastructure.treestruct.serializers;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import velox.bookmap.TradeEvent;

public class TradeEventSerializer {

    public void serialize(TradeEvent event, DataOutput out) throws IOException {
        out.writeBoolean(event.isAggressorBid);
        out.writeDouble(event.price);
        out.writeInt(event.size);
        out.writeBoolean(event.isStart);
        out.writeBoolean(event.isEnd);
        writeNullable(event.aggressorId, out);
        writeNullable(event.passiveId, out);
    }

    public TradeEvent deserialize(long time, DataInput in) throws IOException {
        return new TradeEvent(time, in.readBoolean(), in.readDouble(), in.readInt(), in.readBoolean(),
                in.readBoolean(), readNullable(in), readNullable(in));
    }

    private static void writeNullable(String value, DataOutput out) throws IOException {
        out.writeBoolean(value != null);
        if (value != null) {
            out.writeUTF(value);
        }
    }

    private static String readNullable(DataInput in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }
}
