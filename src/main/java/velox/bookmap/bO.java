package velox.bookmap;

import java.io.Serializable;

/** A user message about one instrument, known by its alias. */
public abstract class bO implements Serializable {

    private static final long serialVersionUID = 1L;

    public final String alias;

    public bO(String alias) {
        this.alias = alias;
    }

    public abstract bO getClone();
}
