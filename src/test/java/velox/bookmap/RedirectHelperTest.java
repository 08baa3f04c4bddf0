package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.function.Function;

import org.junit.jupiter.api.Test;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.data.ProviderType;
import velox.api.layer1.providers.helper.InstrumentDataRequestRedirectHelper;

/** A layer showing ES@RANDOM as "ES renamed" redirects the alias requests to MultiplatformProvider through the helper. */
class RedirectHelperTest {

    @Test
    void requestsForARenamedInstrumentReachItsProvider() throws Exception {
        MultiplatformProvider mp = new MultiplatformProvider();
        MainDriver main = new MainDriver(mp).start();
        main.println("connect RANDOM");
        main.println("subscribe RANDOM ES");
        for (int i = 0; i < 200 && !main.output.toString().contains("depth ES@RANDOM "); i++) {
            Thread.sleep(50);
        }
        Function<String, String> names = alias -> alias.equals("ES renamed") ? "ES@RANDOM" : null;
        Function<Layer1ApiProvider, Object> source = Layer1ApiProvider::getSource;

        assertEquals(new RandomProvider().getSource(), InstrumentDataRequestRedirectHelper.redirectUserMessage(
                new MultiplatformProvider.AliasFunctionRequest("ES renamed", source), mp::sendUserMessage, names));
        assertEquals(ProviderType.RANDOM, InstrumentDataRequestRedirectHelper.redirectUserMessage(
                new MultiplatformProvider.AliasRequest("ES@RANDOM"), mp::sendUserMessage, names));
        assertEquals(ProviderType.UNKNOWN, InstrumentDataRequestRedirectHelper.redirectUserMessage(
                new MultiplatformProvider.AliasRequest("ES renamed"), mp::sendUserMessage, names));

        main.quit();
    }
}
