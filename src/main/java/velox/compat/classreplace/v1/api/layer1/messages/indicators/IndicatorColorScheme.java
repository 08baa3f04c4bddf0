/*
 * Abstract, member-free counterpart of the current IndicatorColorScheme interface, also annotated
 * with allowCompat set to false.
 */
package velox.compat.classreplace.v1.api.layer1.messages.indicators;

import velox.api.layer1.annotations.DontObfuscate;
import velox.bookmap.CompatAnnotation;

@DontObfuscate
@CompatAnnotation(allowCompat = false)
public abstract class IndicatorColorScheme implements velox.api.layer1.messages.indicators.IndicatorColorScheme {
}
