package velox.bookmap;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kept at runtime because the remapping class loader reads it reflectively from candidate
 * replacement classes. It is only valid on types.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface CompatReplaceable {

    /**
     * If true, the replacement class is also substituted inside method
     * descriptors, not only in other references.
     */
    boolean forceReplace();
}
