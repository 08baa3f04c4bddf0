// Stand-in for the OnixS class biz.onixs.cme.md.handler.LicenseException: only the members this project calls.
package biz.onixs.cme.md.handler;

public class LicenseException extends Exception {
    public LicenseException(String message) {
        super(message);
    }
}
