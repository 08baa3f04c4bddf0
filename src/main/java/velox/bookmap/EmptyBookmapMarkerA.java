/*
 * Declares a class with no fields, methods or explicit constructor.
 */
package velox.bookmap;

public class EmptyBookmapMarkerA
{
}
