// Stand-in for the OnixS class biz.onixs.cme.md.handler.event.SecurityStatusChangedEventArgs: only the members this project calls.
package biz.onixs.cme.md.handler.event;

public class SecurityStatusChangedEventArgs {
}
