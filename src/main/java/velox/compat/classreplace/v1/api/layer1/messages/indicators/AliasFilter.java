/*
 * Empty class implementing the current AliasFilter interface, annotated with allowCompat set to
 * false.
 */
package velox.compat.classreplace.v1.api.layer1.messages.indicators;

import velox.api.layer1.annotations.DontObfuscate;
import velox.bookmap.CompatAnnotation;

@DontObfuscate
@CompatAnnotation(allowCompat = false)
public class AliasFilter implements velox.api.layer1.messages.indicators.AliasFilter {
}
