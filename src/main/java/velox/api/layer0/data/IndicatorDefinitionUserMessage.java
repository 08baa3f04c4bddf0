package velox.api.layer0.data;

import java.awt.Color;
import java.awt.image.BufferedImage;

import velox.api.layer1.activation.Layer1ApiPublic;

@Deprecated
@Layer1ApiPublic
public class IndicatorDefinitionUserMessage {

    public final int id;
    public final String alias;
    public final String indicatorName;
    public final short mainLineStyleMask;
    public final short mainLineStyleMultiplier;
    public final int mainLineWidth;
    public final Color lineColor;
    public final short rightLineStyleMask;
    public final short rightLineStyleMultiplier;
    public final int rightLineWidth;
    public final BufferedImage icon;
    public final int iconOffsetX;
    public final int iconOffsetY;
    public final boolean showOnMainChart;
    public final String valueFormat;

    public IndicatorDefinitionUserMessage(int id, String alias, String indicatorName, short mainLineStyleMask,
            short mainLineStyleMultiplier, int mainLineWidth, Color lineColor, short rightLineStyleMask,
            short rightLineStyleMultiplier, int rightLineWidth, BufferedImage icon, int iconOffsetX,
            int iconOffsetY, boolean showOnMainChart, String valueFormat) {
        this.id = id;
        this.alias = alias;
        this.indicatorName = indicatorName;
        this.mainLineStyleMask = mainLineStyleMask;
        this.mainLineStyleMultiplier = mainLineStyleMultiplier;
        this.mainLineWidth = mainLineWidth;
        this.lineColor = lineColor;
        this.rightLineStyleMask = rightLineStyleMask;
        this.rightLineStyleMultiplier = rightLineStyleMultiplier;
        this.rightLineWidth = rightLineWidth;
        this.icon = icon;
        this.iconOffsetX = iconOffsetX;
        this.iconOffsetY = iconOffsetY;
        this.showOnMainChart = showOnMainChart;
        this.valueFormat = valueFormat;
    }

}
