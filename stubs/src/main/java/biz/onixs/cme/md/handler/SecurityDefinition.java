// Stand-in for the OnixS security definition returned by SecurityDefinitionEventArgs.getDefinition(): only the members this project calls.
package biz.onixs.cme.md.handler;

import biz.onixs.cme.sbe.IMessage;
import biz.onixs.util.ScaledDecimal;

public class SecurityDefinition {
    private final IMessage definitionMessage;
    private final int securityId;
    private final String symbol;
    private final String securityGroup;
    private final ScaledDecimal displayFactor;
    private final ScaledDecimal unitOfMeasureQty;
    private final String unitOfMeasure;

    public SecurityDefinition(IMessage definitionMessage, int securityId, String symbol, String securityGroup,
            ScaledDecimal displayFactor, ScaledDecimal unitOfMeasureQty, String unitOfMeasure) {
        this.definitionMessage = definitionMessage;
        this.securityId = securityId;
        this.symbol = symbol;
        this.securityGroup = securityGroup;
        this.displayFactor = displayFactor;
        this.unitOfMeasureQty = unitOfMeasureQty;
        this.unitOfMeasure = unitOfMeasure;
    }

    public IMessage getDefinitionMessage() {
        return definitionMessage;
    }

    public int getSecurityId() {
        return securityId;
    }

    public String getSymbol() {
        return symbol;
    }

    public String getSecurityGroup() {
        return securityGroup;
    }

    public ScaledDecimal getDisplayFactor() {
        return displayFactor;
    }

    public ScaledDecimal getUnitOfMeasureQty() {
        return unitOfMeasureQty;
    }

    public String getUnitOfMeasure() {
        return unitOfMeasure;
    }

    @Override
    public String toString() {
        return "SecurityDefinition{securityId=" + securityId + ", symbol=" + symbol + ", securityGroup="
                + securityGroup + "}";
    }
}
