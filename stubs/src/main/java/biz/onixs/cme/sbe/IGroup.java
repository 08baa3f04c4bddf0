// Stand-in for the OnixS interface biz.onixs.cme.sbe.IGroup: only the members this project calls.
package biz.onixs.cme.sbe;

public interface IGroup {
    boolean next();

    int getInt(int tag);
}
