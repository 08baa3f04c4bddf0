package velox.recorder;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import velox.bookmap.BinaryRecordWriter;

/**
 * Serializes indicator definitions and text data into the byte payloads that recordings store under a tag.
 * Strings and byte arrays are written as in the binary recording format (BinaryRecordWriter).
 */
public class DataRecorder {

    public static byte[] serializeIndicatorDefinition(int id, String alias, String indicatorName,
            short mainLineStyleMask, short mainLineStyleMultiplier, int mainLineWidth, Color lineColor,
            short rightLineStyleMask, short rightLineStyleMultiplier, int rightLineWidth, BufferedImage icon,
            int iconOffsetX, int iconOffsetY, boolean showOnMainChart, String valueFormat) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (BinaryRecordWriter writer = new BinaryRecordWriter(bytes)) {
            writer.writeInt(id);
            writer.writeString(alias);
            writer.writeString(indicatorName);
            writer.writeShort(mainLineStyleMask);
            writer.writeShort(mainLineStyleMultiplier);
            writer.writeInt(mainLineWidth);
            writer.writeBoolean(lineColor != null);
            if (lineColor != null) {
                writer.writeInt(lineColor.getRGB());
            }
            writer.writeShort(rightLineStyleMask);
            writer.writeShort(rightLineStyleMultiplier);
            writer.writeInt(rightLineWidth);
            byte[] iconBytes = null;
            if (icon != null) {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(icon, "png", png);
                iconBytes = png.toByteArray();
            }
            writer.writeByteArray(iconBytes);
            writer.writeInt(iconOffsetX);
            writer.writeInt(iconOffsetY);
            writer.writeBoolean(showOnMainChart);
            writer.writeString(valueFormat);
        }
        return bytes.toByteArray();
    }

    public static byte[] serializeTextData(String alias, String source, Boolean isBid, double price, double size,
            String data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (BinaryRecordWriter writer = new BinaryRecordWriter(bytes)) {
            writer.writeString(alias);
            writer.writeString(source);
            writer.writeByte(isBid == null ? -1 : isBid ? 1 : 0);
            writer.writeDouble(price);
            writer.writeDouble(size);
            writer.writeString(data);
        }
        return bytes.toByteArray();
    }
}
