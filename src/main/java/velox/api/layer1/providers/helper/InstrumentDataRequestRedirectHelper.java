package velox.api.layer1.providers.helper;

import java.util.function.Function;

import velox.api.layer1.activation.Layer1ApiPublic;
import velox.api.layer1.data.ProviderType;
import velox.bookmap.MultiplatformProvider.AliasQuery;
import velox.bookmap.MultiplatformProvider.AliasRequest;
import velox.bookmap.MultiplatformProvider.ProviderAliasRequest;
import velox.bookmap.MultiplatformProvider.ProviderInstrumentKey;

@Layer1ApiPublic
public class InstrumentDataRequestRedirectHelper {
    public static Object redirectUserMessage(
        Object message,
        Function<Object, Object> processor,
        Function<String, String> instrumentAliasToName
    ) {
        if (message instanceof AliasQuery) {
            AliasQuery typedMessage = (AliasQuery) message;
            String instrumentName = instrumentAliasToName.apply(typedMessage.alias);
            if (instrumentName != null) {
                return ProviderType.UNKNOWN;
            }
        } else if (message instanceof ProviderAliasRequest) {
            ProviderAliasRequest typedMessage = (ProviderAliasRequest) message;
            String alias = typedMessage.alias;
            Function requestFunction = typedMessage.requestFunction;
            String instrumentName = instrumentAliasToName.apply(alias);
            if (instrumentName != null) {
                return processor.apply(new ProviderAliasRequest(instrumentName, requestFunction));
            }
        } else if (message instanceof AliasRequest) {
            AliasRequest typedMessage = (AliasRequest) message;            
            String alias = typedMessage.alias;
            String instrumentName = instrumentAliasToName.apply(alias);
            if (instrumentName != null) {
                return new ProviderInstrumentKey(ProviderType.UNKNOWN, alias);
            }            
        } 
        
        return processor.apply(message);
    }

}
