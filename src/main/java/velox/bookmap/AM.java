package velox.bookmap;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/** The HFT calculation info window of one instrument: shows the last HFT score; tells {@link AO} when closed. */
public class AM extends JFrame {

    private final JLabel scoreLabel = new JLabel("HFT score: no value yet");
    private final DecimalFormat format = new DecimalFormat("0.00%");

    public AM(String alias, AO closeListener) {
        super("HFT calculation info: " + alias);
        scoreLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        getContentPane().add(scoreLabel, BorderLayout.CENTER);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                closeListener.onClosed(alias);
            }
        });
        setSize(320, 100);
    }

    /** Shows a new score. */
    public void a(double score) {
        SwingUtilities.invokeLater(() -> scoreLabel.setText("HFT score: " + format.format(score)));
    }
}
