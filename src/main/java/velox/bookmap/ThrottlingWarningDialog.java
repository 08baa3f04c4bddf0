/*
 * A fixed warning window that the FrontingDialog base brings back to the front once a minute while
 * shown. It holds one padded HTML label and cannot be resized or closed with the close button.
 */
package velox.bookmap;

import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

public class ThrottlingWarningDialog extends FrontingDialog {

    public ThrottlingWarningDialog() {
        super((int) TimeUnit.MINUTES.toMillis(1));
        setTitle("Throttling enabled");
        String text = "<html><b>Warning!</b><br>" + "Rate of sending/updating orders is too high<br>"
                + "Please check your enabled trading strategies settings for possible conflicts<br>"
                + "Throttling will be turned off when order sending/updating rate will decrease</html>";
        JLabel label = new JLabel(text);
        label.setBorder(new EmptyBorder(15, 15, 15, 15));
        add(label);
        pack();
        setResizable(false);
    }
}
