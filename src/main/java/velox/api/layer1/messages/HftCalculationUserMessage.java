/*
 * Carries an alias and a score, the value that the HFT indicator and widget both display. getClone
 * and clone copy both fields into a new message. Aggregation keeps the first message's alias and
 * the second message's score.
 */
package velox.api.layer1.messages;

import velox.api.layer1.activation.Layer1ApiPublic;
import velox.api.layer1.layers.Layer1ApiHftCalculator;
import velox.api.layer1.layers.Layer1ApiStrategiesEchoMessagesLayer;
import velox.bookmap.bO;
import velox.bookmap.hl;

@Layer1ApiPublic
public class HftCalculationUserMessage extends bO implements Layer1ApiStrategiesEchoMessagesLayer.c, UpdateCustomIndicatorMessage, hl {


    private static final long serialVersionUID = 1L;
    public double score;


    public HftCalculationUserMessage(String alias, double score) {
        super(alias);
        this.score = score;
    }


    @Override
    public String toString() {
        return "[HFT score: " + score + "]";
    }


    @Override
    public bO getClone() {
        return new HftCalculationUserMessage(alias, score);
    }

    /**
     * Throws if either argument is not this type. The result pairs userMessage1's alias with
     * userMessage2's score, and the first score is discarded.
     */
    public bO aggregate(bO userMessage1, bO userMessage2) {
        if (!(userMessage1 instanceof HftCalculationUserMessage) || !(userMessage2 instanceof HftCalculationUserMessage)) {
            throw new IllegalArgumentException("Can only aggregate objects of HftCalculationUserMessage type.");
        }

        HftCalculationUserMessage m2 = (HftCalculationUserMessage) userMessage2;

        return new HftCalculationUserMessage(userMessage1.alias, m2.score);

    }


    @Override
    public String getIndicatorName() {
        // The message is linked to its indicator by INDICATOR_NAME, not by the readable "HFT"
        // name.
        return Layer1ApiHftCalculator.INDICATOR_NAME;
    }

    @Override
    public double getIndicatorValue() {
        return score;
    }

    @Override
    public double getWidgetValue() {
        return score;
    }

    public String getAlias() {
        return alias;
    }

    @Override
    public Object clone() {
        return new HftCalculationUserMessage(alias, score);
    }

    /**
     * The cast to bO comes first, so a non-bO argument throws ClassCastException before the type
     * check in the overload.
     */
    public Object aggregate(Object userMessage1, Object userMessage2) {
        return aggregate((bO) userMessage1, (bO) userMessage2);
    }
}
