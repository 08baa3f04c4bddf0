// Stand-in for the OnixS class biz.onixs.cme.md.handler.BookBase: only the members this project calls.
package biz.onixs.cme.md.handler;

public class BookBase {
    private final int securityId;

    public BookBase(int securityId) {
        this.securityId = securityId;
    }

    public int getSecurityId() {
        return securityId;
    }
}
