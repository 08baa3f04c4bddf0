/*
 * Empty marker interface that groups event classes under one shared type.
 */
package velox.bookmap;

public interface Event2 {

}
