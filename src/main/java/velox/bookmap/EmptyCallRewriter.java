/*
 * A CallRewriter that declares no members of its own.
 */
package velox.bookmap;

public final class EmptyCallRewriter
    implements CallRewriter {
}
