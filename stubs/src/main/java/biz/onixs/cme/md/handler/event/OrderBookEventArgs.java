// Stand-in for the OnixS class biz.onixs.cme.md.handler.event.OrderBookEventArgs: only the members this project calls.
package biz.onixs.cme.md.handler.event;

public class OrderBookEventArgs {
}
