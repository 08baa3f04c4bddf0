// Stand-in for the OnixS class biz.onixs.cme.md.handler.event.SecurityDefinitionEventArgs: only the members this project calls.
package biz.onixs.cme.md.handler.event;

import biz.onixs.cme.md.handler.SecurityDefinition;

public class SecurityDefinitionEventArgs {
    private final SecurityDefinition definition;

    public SecurityDefinitionEventArgs(SecurityDefinition definition) {
        this.definition = definition;
    }

    public SecurityDefinition getDefinition() {
        return definition;
    }

    @Override
    public String toString() {
        return "SecurityDefinitionEventArgs{" + definition + "}";
    }
}
