package velox.api.layer1.messages.indicators;

import java.awt.Color;

import velox.api.layer1.activation.Layer1ApiPublic;
import velox.api.layer1.layers.strategies.interfaces.Layer1IndicatorColorInterface;
import velox.api.layer1.layers.strategies.interfaces.OnlineCalculatable;

/**
 * Adds (isAdd) or removes an indicator. The indicator is known by {@link #fullName}: the source class name,
 * the user readable name and the modifier applied by {@link #applyNameModifier(String)}.
 */
@Layer1ApiPublic
public class Layer1ApiUserMessageModifyIndicator {

    public enum GraphType {
        PRIMARY, BOTTOM
    }

    public final Class<?> indicatorClass;
    public final String userName;
    public String fullName;
    public final boolean isAdd;
    public final IndicatorColorScheme indicatorColorScheme;
    public final Layer1IndicatorColorInterface colorInterface;
    public final IndicatorLineStyle lineStyle;
    public final Color defaultTooltipBackgrondColor;
    public final Color defaultTooltipTextColor;
    public final IndicatorDisplayLogic indicatorDisplayLogic;
    public final IndicatorContextMenuInformation indicatorContextMenuInformation;
    public final HorizontalValueLinesInfo horizontalValueLinesInfo;
    public final Double valueStep;
    public final BoundsInfo boundsInfo;
    public final GraphType graphType;
    public final boolean isSupportWidget;
    public final Boolean isShowColorSettings;
    public final WidgetDisplayInfo widgetDisplayInfo;
    public final OnlineCalculatable onlineCalculatable;
    public final AliasFilter aliasFilter;
    public final boolean isWidgetEnabledByDefault;
    public final boolean isEnableSettingsFromConfigPopup;

    public Layer1ApiUserMessageModifyIndicator(Class<?> indicatorClass, String userName, boolean isAdd) {
        this(builder(indicatorClass, userName).setIsAdd(isAdd));
    }

    public Layer1ApiUserMessageModifyIndicator(Class<?> indicatorClass, String userName, boolean isAdd,
            IndicatorColorScheme indicatorColorScheme, Layer1IndicatorColorInterface colorInterface,
            IndicatorLineStyle lineStyle, Color defaultTooltipBackgrondColor, Color defaultTooltipTextColor,
            IndicatorDisplayLogic indicatorDisplayLogic, IndicatorContextMenuInformation indicatorContextMenuInformation,
            HorizontalValueLinesInfo horizontalValueLinesInfo, Double valueStep, BoundsInfo boundsInfo,
            GraphType graphType, boolean isSupportWidget, Boolean isShowColorSettings,
            WidgetDisplayInfo widgetDisplayInfo, OnlineCalculatable onlineCalculatable, AliasFilter aliasFilter) {
        this(builder(indicatorClass, userName)
                .setIsAdd(isAdd)
                .setIndicatorColorScheme(indicatorColorScheme)
                .setColorInterface(colorInterface)
                .setIndicatorLineStyle(lineStyle)
                .setDefaultTooltipBackgrondColor(defaultTooltipBackgrondColor)
                .setDefaultTooltipTextColor(defaultTooltipTextColor)
                .setIndicatorDisplayLogic(indicatorDisplayLogic)
                .setIndicatorContextMenuInformation(indicatorContextMenuInformation)
                .setHorizontalValueLinesInfo(horizontalValueLinesInfo)
                .setValueStep(valueStep)
                .setBoundsInfo(boundsInfo)
                .setGraphType(graphType)
                .setIsSupportWidget(isSupportWidget)
                .setIsShowColorSettings(isShowColorSettings)
                .setWidgetDisplayInfo(widgetDisplayInfo)
                .setOnlineCalculatable(onlineCalculatable)
                .setAliasFiler(aliasFilter));
    }

    private Layer1ApiUserMessageModifyIndicator(Builder b) {
        indicatorClass = b.indicatorClass;
        userName = b.userName;
        fullName = b.fullName;
        isAdd = b.isAdd;
        indicatorColorScheme = b.indicatorColorScheme;
        colorInterface = b.colorInterface;
        lineStyle = b.lineStyle;
        defaultTooltipBackgrondColor = b.defaultTooltipBackgrondColor;
        defaultTooltipTextColor = b.defaultTooltipTextColor;
        indicatorDisplayLogic = b.indicatorDisplayLogic;
        indicatorContextMenuInformation = b.indicatorContextMenuInformation;
        horizontalValueLinesInfo = b.horizontalValueLinesInfo;
        valueStep = b.valueStep;
        boundsInfo = b.boundsInfo;
        graphType = b.graphType;
        isSupportWidget = b.isSupportWidget;
        isShowColorSettings = b.isShowColorSettings;
        widgetDisplayInfo = b.widgetDisplayInfo;
        onlineCalculatable = b.onlineCalculatable;
        aliasFilter = b.aliasFilter;
        isWidgetEnabledByDefault = b.isWidgetEnabledByDefault;
        isEnableSettingsFromConfigPopup = b.isEnableSettingsFromConfigPopup;
    }

    public static Builder builder(Class<?> indicatorClass, String userName) {
        return new Builder(indicatorClass, userName);
    }

    /** Appends the modifier to the full name, making it unique, e.g. per instrument. */
    public void applyNameModifier(String nameModifier) {
        fullName = fullName + nameModifier;
    }

    public static class Builder {
        private final Class<?> indicatorClass;
        private final String userName;
        private final String fullName;
        private boolean isAdd;
        private IndicatorColorScheme indicatorColorScheme;
        private Layer1IndicatorColorInterface colorInterface;
        private IndicatorLineStyle lineStyle;
        private Color defaultTooltipBackgrondColor;
        private Color defaultTooltipTextColor;
        private IndicatorDisplayLogic indicatorDisplayLogic;
        private IndicatorContextMenuInformation indicatorContextMenuInformation;
        private HorizontalValueLinesInfo horizontalValueLinesInfo;
        private Double valueStep;
        private BoundsInfo boundsInfo;
        private GraphType graphType;
        private boolean isSupportWidget;
        private Boolean isShowColorSettings;
        private WidgetDisplayInfo widgetDisplayInfo;
        private OnlineCalculatable onlineCalculatable;
        private AliasFilter aliasFilter;
        private boolean isWidgetEnabledByDefault;
        private boolean isEnableSettingsFromConfigPopup;

        private Builder(Class<?> indicatorClass, String userName) {
            this.indicatorClass = indicatorClass;
            this.userName = userName;
            this.fullName = indicatorClass.getName() + "#" + userName;
        }

        /** Starts from a copy of the message, full name included. */
        public Builder(Layer1ApiUserMessageModifyIndicator message) {
            indicatorClass = message.indicatorClass;
            userName = message.userName;
            fullName = message.fullName;
            isAdd = message.isAdd;
            indicatorColorScheme = message.indicatorColorScheme;
            colorInterface = message.colorInterface;
            lineStyle = message.lineStyle;
            defaultTooltipBackgrondColor = message.defaultTooltipBackgrondColor;
            defaultTooltipTextColor = message.defaultTooltipTextColor;
            indicatorDisplayLogic = message.indicatorDisplayLogic;
            indicatorContextMenuInformation = message.indicatorContextMenuInformation;
            horizontalValueLinesInfo = message.horizontalValueLinesInfo;
            valueStep = message.valueStep;
            boundsInfo = message.boundsInfo;
            graphType = message.graphType;
            isSupportWidget = message.isSupportWidget;
            isShowColorSettings = message.isShowColorSettings;
            widgetDisplayInfo = message.widgetDisplayInfo;
            onlineCalculatable = message.onlineCalculatable;
            aliasFilter = message.aliasFilter;
            isWidgetEnabledByDefault = message.isWidgetEnabledByDefault;
            isEnableSettingsFromConfigPopup = message.isEnableSettingsFromConfigPopup;
        }

        public Builder setIsAdd(boolean isAdd) {
            this.isAdd = isAdd;
            return this;
        }

        public Builder setIndicatorColorScheme(IndicatorColorScheme indicatorColorScheme) {
            this.indicatorColorScheme = indicatorColorScheme;
            return this;
        }

        public Builder setColorInterface(Layer1IndicatorColorInterface colorInterface) {
            this.colorInterface = colorInterface;
            return this;
        }

        public Builder setIndicatorLineStyle(IndicatorLineStyle lineStyle) {
            this.lineStyle = lineStyle;
            return this;
        }

        public Builder setDefaultTooltipBackgrondColor(Color defaultTooltipBackgrondColor) {
            this.defaultTooltipBackgrondColor = defaultTooltipBackgrondColor;
            return this;
        }

        public Builder setDefaultTooltipTextColor(Color defaultTooltipTextColor) {
            this.defaultTooltipTextColor = defaultTooltipTextColor;
            return this;
        }

        public Builder setIndicatorDisplayLogic(IndicatorDisplayLogic indicatorDisplayLogic) {
            this.indicatorDisplayLogic = indicatorDisplayLogic;
            return this;
        }

        public Builder setIndicatorContextMenuInformation(
                IndicatorContextMenuInformation indicatorContextMenuInformation) {
            this.indicatorContextMenuInformation = indicatorContextMenuInformation;
            return this;
        }

        public Builder setHorizontalValueLinesInfo(HorizontalValueLinesInfo horizontalValueLinesInfo) {
            this.horizontalValueLinesInfo = horizontalValueLinesInfo;
            return this;
        }

        private Builder setValueStep(Double valueStep) {
            this.valueStep = valueStep;
            return this;
        }

        private Builder setBoundsInfo(BoundsInfo boundsInfo) {
            this.boundsInfo = boundsInfo;
            return this;
        }

        public Builder setGraphType(GraphType graphType) {
            this.graphType = graphType;
            return this;
        }

        public Builder setIsSupportWidget(boolean isSupportWidget) {
            this.isSupportWidget = isSupportWidget;
            return this;
        }

        public Builder setIsShowColorSettings(Boolean isShowColorSettings) {
            this.isShowColorSettings = isShowColorSettings;
            return this;
        }

        public Builder setWidgetDisplayInfo(WidgetDisplayInfo widgetDisplayInfo) {
            this.widgetDisplayInfo = widgetDisplayInfo;
            return this;
        }

        public Builder setOnlineCalculatable(OnlineCalculatable onlineCalculatable) {
            this.onlineCalculatable = onlineCalculatable;
            return this;
        }

        public Builder setAliasFiler(AliasFilter aliasFilter) {
            this.aliasFilter = aliasFilter;
            return this;
        }

        public Builder setIsWidgetEnabledByDefault(boolean isWidgetEnabledByDefault) {
            this.isWidgetEnabledByDefault = isWidgetEnabledByDefault;
            return this;
        }

        public Builder setIsEnableSettingsFromConfigPopup(boolean isEnableSettingsFromConfigPopup) {
            this.isEnableSettingsFromConfigPopup = isEnableSettingsFromConfigPopup;
            return this;
        }

        public Layer1ApiUserMessageModifyIndicator build() {
            return new Layer1ApiUserMessageModifyIndicator(this);
        }
    }
}
