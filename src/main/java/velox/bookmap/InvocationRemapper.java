/*
 * Hook that may rewrite a method call in place; by default nothing changes.
 */
package velox.bookmap;

public interface InvocationRemapper {
    default void remap(MethodCallInfo info) {
    }
}
