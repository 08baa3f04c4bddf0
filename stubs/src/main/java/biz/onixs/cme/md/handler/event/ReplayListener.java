// Stand-in for the OnixS interface biz.onixs.cme.md.handler.event.ReplayListener: the methods this project implements.
package biz.onixs.cme.md.handler.event;

public interface ReplayListener {
    void onReplayError(ErrorEventArgs args);

    void onReplayFinished();
}
