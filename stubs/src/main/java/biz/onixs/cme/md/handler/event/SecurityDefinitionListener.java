// Stand-in for the OnixS interface biz.onixs.cme.md.handler.event.SecurityDefinitionListener: the methods this project implements.
package biz.onixs.cme.md.handler.event;

public interface SecurityDefinitionListener {
    void onSecurityDefinition(SecurityDefinitionEventArgs args);

    void onSecurityDefinitionRemoved(SecurityDefinitionEventArgs args);
}
