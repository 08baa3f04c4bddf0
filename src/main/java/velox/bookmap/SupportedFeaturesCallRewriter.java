/*
 * Turns four virtual calls on the supported-features builder into static calls on a wrapper class
 * and leaves every other call untouched.
 */
package velox.bookmap;

import org.objectweb.asm.Opcodes;

public final class SupportedFeaturesCallRewriter
    implements CallRewriter {

  @Override
  public void rewriteCall(MethodCallInfo call) {
    // A call is considered only when both owner and opcode match. Within those, the name and the
    // exact descriptor must also match, so an overload with a different signature passes through
    // unchanged.
    if ("velox/api/layer1/data/Layer1ApiProviderSupportedFeaturesBuilder".equals(call.owner)
        && call.opcode == Opcodes.INVOKEVIRTUAL) {
      if ("setTradingVia".equals(call.name) && "(Lvelox/api/layer1/data/ProviderType;)V".equals(call.descriptor)) {
        // The builder becomes the first parameter because the receiver already sits below the
        // argument on the operand stack. For setTradingVia the stack holds builder then
        // ProviderType, and the static call consumes that same pair, so the stack shape stays the
        // same.
        call.descriptor = "(Lvelox/api/layer1/data/Layer1ApiProviderSupportedFeaturesBuilder;Lvelox/api/layer1/data/ProviderType;)V";
        call.owner = "velox/compat/remappers/wrappers/v0/Layer1ApiProviderSupportedFeaturesBuilderWrapper";
        call.opcode = Opcodes.INVOKESTATIC;
      } else if ("setNegativeStopLimitOffset".equals(call.name) && "(Z)V".equals(call.descriptor)) {
        call.descriptor = "(Lvelox/api/layer1/data/Layer1ApiProviderSupportedFeaturesBuilder;Z)V";
        call.owner = "velox/compat/remappers/wrappers/v0/Layer1ApiProviderSupportedFeaturesBuilderWrapper";
        call.opcode = Opcodes.INVOKESTATIC;
      } else if ("setSupportedLimitDurations".equals(call.name) && "(Ljava/util/List;)V".equals(call.descriptor)) {
        call.descriptor = "(Lvelox/api/layer1/data/Layer1ApiProviderSupportedFeaturesBuilder;Ljava/util/List;)V";
        call.owner = "velox/compat/remappers/wrappers/v0/Layer1ApiProviderSupportedFeaturesBuilderWrapper";
        call.opcode = Opcodes.INVOKESTATIC;
      } else if ("setSupportedStopDurations".equals(call.name) && "(Ljava/util/List;)V".equals(call.descriptor)) {
        call.descriptor = "(Lvelox/api/layer1/data/Layer1ApiProviderSupportedFeaturesBuilder;Ljava/util/List;)V";
        call.owner = "velox/compat/remappers/wrappers/v0/Layer1ApiProviderSupportedFeaturesBuilderWrapper";
        call.opcode = Opcodes.INVOKESTATIC;
      }
    }
  }
}
