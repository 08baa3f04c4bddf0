/*
 * Routes a user message to a processor, translating instrument aliases for three alias-based
 * request types. A request whose alias maps to a name is answered directly or rewritten. Any other
 * message, or an alias the function maps to null, goes to the processor unchanged.
 */
package velox.api.layer1.providers.helper;

import java.util.function.Function;

import velox.api.layer1.activation.Layer1ApiPublic;
import velox.api.layer1.data.ProviderType;
import velox.bookmap.MultiplatformProvider.AliasFunctionRequest;
import velox.bookmap.MultiplatformProvider.AliasLookup;
import velox.bookmap.MultiplatformProvider.AliasRequest;
import velox.bookmap.MultiplatformProvider.ProviderInstrumentKey;

@Layer1ApiPublic
public class InstrumentDataRequestRedirectHelper {
    public static Object redirectUserMessage(
        Object message,
        Function<Object, Object> processor,
        Function<String, String> instrumentAliasToName
    ) {
        // A known alias is answered here with ProviderType.UNKNOWN, and the processor is never
        // called.
        if (message instanceof AliasRequest) {
            AliasRequest typedMessage = (AliasRequest) message;
            String instrumentName = instrumentAliasToName.apply(typedMessage.alias);
            if (instrumentName != null) {
                return ProviderType.UNKNOWN;
            }
        } else if (message instanceof AliasFunctionRequest) {
            // Rebuilt with the instrument name in place of the alias and the same function, then
            // handed to the processor.
            AliasFunctionRequest typedMessage = (AliasFunctionRequest) message;
            String alias = typedMessage.alias;
            Function requestFunction = typedMessage.function;
            String instrumentName = instrumentAliasToName.apply(alias);
            if (instrumentName != null) {
                return processor.apply(new AliasFunctionRequest(instrumentName, requestFunction));
            }
        } else if (message instanceof AliasLookup) {
            AliasLookup typedMessage = (AliasLookup) message;            
            String alias = typedMessage.alias;
            String instrumentName = instrumentAliasToName.apply(alias);
            if (instrumentName != null) {
                // The returned key carries the original alias, not the translated name.
                return new ProviderInstrumentKey(ProviderType.UNKNOWN, alias);
            }            
        } 
        
        // Handles message types not matched above and aliases the function maps to null.
        return processor.apply(message);
    }

}
