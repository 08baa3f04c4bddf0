// Stand-in for the OnixS interface biz.onixs.cme.md.handler.event.SecurityStatusChangedListener: the methods this project implements.
package biz.onixs.cme.md.handler.event;

public interface SecurityStatusChangedListener {
    void onSecurityStatusChanged(SecurityStatusChangedEventArgs args);
}
