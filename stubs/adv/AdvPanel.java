package adv;

import java.awt.Dimension;

import javax.swing.JApplet;
import javax.swing.JPanel;

/**
 * Stand-in for the game site's advertising panel, which can't be had here: a plain, empty panel
 * filling the 30-pixel strip that the applet keeps at its bottom. It shows no advertising and
 * loads nothing.
 */
public class AdvPanel {
    private final JPanel panel = new JPanel();

    public AdvPanel(JApplet applet) {
        panel.setPreferredSize(new Dimension(0, 30));
    }

    public JPanel getPanel() {
        return panel;
    }
}
