/*
 * Rewrites calls that version 0 plugins make to four setters of the supported features builder
 * into static calls on a wrapper class. Each match keeps the method name, puts the builder type
 * first in the descriptor and switches to INVOKESTATIC. The receiver already on the stack then
 * becomes the first argument, so the operand stack stays the same. Calls that match none of the
 * four are left untouched.
 */
package velox.bookmap;

import org.objectweb.asm.Opcodes;

public class LegacyV0Remapper implements InvocationRemapper {
    @Override
    public void remap(MethodCallInfo info) {
        // Only virtual calls on the builder qualify, and both the name and the exact descriptor
        // must match, so overloads with other parameters pass through.
        if ("velox/api/layer1/data/Layer1ApiProviderSupportedFeaturesBuilder".equals(info.owner) &&
                info.opcode == Opcodes.INVOKEVIRTUAL) {
            if ("setTradingVia".equals(info.name) &&
                    "(Lvelox/api/layer1/data/ProviderType;)V".equals(info.descriptor)) {
                // Example: builder.setTradingVia(type) becomes
                // Layer1ApiProviderSupportedFeaturesBuilderWrapper.setTradingVia(builder, type).
                info.descriptor =
                        "(Lvelox/api/layer1/data/Layer1ApiProviderSupportedFeaturesBuilder;Lvelox/api/layer1/data/ProviderType;)V";
                info.owner = "velox/compat/remappers/wrappers/v0/Layer1ApiProviderSupportedFeaturesBuilderWrapper";
                info.opcode = Opcodes.INVOKESTATIC;
            } else if ("setNegativeStopLimitOffset".equals(info.name) &&
                    "(Z)V".equals(info.descriptor)) {
                info.descriptor =
                        "(Lvelox/api/layer1/data/Layer1ApiProviderSupportedFeaturesBuilder;Z)V";
                info.owner = "velox/compat/remappers/wrappers/v0/Layer1ApiProviderSupportedFeaturesBuilderWrapper";
                info.opcode = Opcodes.INVOKESTATIC;
            } else if ("setSupportedLimitDurations".equals(info.name) &&
                    "(Ljava/util/List;)V".equals(info.descriptor)) {
                info.descriptor =
                        "(Lvelox/api/layer1/data/Layer1ApiProviderSupportedFeaturesBuilder;Ljava/util/List;)V";
                info.owner = "velox/compat/remappers/wrappers/v0/Layer1ApiProviderSupportedFeaturesBuilderWrapper";
                info.opcode = Opcodes.INVOKESTATIC;
            } else if ("setSupportedStopDurations".equals(info.name) &&
                    "(Ljava/util/List;)V".equals(info.descriptor)) {
                info.descriptor =
                        "(Lvelox/api/layer1/data/Layer1ApiProviderSupportedFeaturesBuilder;Ljava/util/List;)V";
                info.owner = "velox/compat/remappers/wrappers/v0/Layer1ApiProviderSupportedFeaturesBuilderWrapper";
                info.opcode = Opcodes.INVOKESTATIC;
            }
        }
    }
}
