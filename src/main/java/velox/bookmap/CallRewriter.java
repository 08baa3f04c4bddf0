package velox.bookmap;

/**
 * Rewrites one method call of a module class built for an older API version (the call's opcode, owner, name and
 * descriptor are changed in place), as the class is loaded.
 */
public interface CallRewriter {
    default void rewriteCall(MethodCallInfo call) {
    }
}
