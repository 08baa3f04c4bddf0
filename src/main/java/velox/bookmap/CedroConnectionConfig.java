/*
 * Holds fixed arrays of host names and ports for a data feed connection.
 */
package velox.bookmap;

public class CedroConnectionConfig {
    public static final String[] hosts = {"datafeedcd3.cedrotech.com"};
    public static final int[] ports = {81};
}
