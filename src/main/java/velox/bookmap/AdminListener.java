/*
 * Callbacks for admin status, admin messages and readiness.
 */
package velox.bookmap;

public interface AdminListener {
    void onStatus(String iq_level_one_flag);

    void onAdminMessage(String errorId, String severity, String message);

    void onReady();
}
