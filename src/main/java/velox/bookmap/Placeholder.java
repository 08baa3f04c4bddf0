/*
 * Empty class with no fields, methods or declared supertypes.
 */
package velox.bookmap;

public class Placeholder {

}
