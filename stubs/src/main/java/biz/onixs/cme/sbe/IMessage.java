// Stand-in for the OnixS interface biz.onixs.cme.sbe.IMessage: only the members this project calls.
package biz.onixs.cme.sbe;

import biz.onixs.util.ScaledDecimal;

public interface IMessage {
    boolean contains(int tag);

    String getString(int tag);

    ScaledDecimal getDecimal(int tag);

    IGroup getGroup(int tag);
}
