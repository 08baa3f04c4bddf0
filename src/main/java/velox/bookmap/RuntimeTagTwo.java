/*
 * Declares a marker annotation with no elements that reflection can detect at runtime.
 */
package velox.bookmap;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface RuntimeTagTwo {
}
