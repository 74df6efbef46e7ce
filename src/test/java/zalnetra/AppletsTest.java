/*
 * Tests drive the game applet the way a browser host would, with real mouse events and the dialogs
 * those events open. Before each test, start sets the shared localRun flag and hosts a new applet.
 * host builds a stub and context, runs init and shows the applet in a new frame. Tests arrange a
 * position by writing straight into applet.gomoku.cell and the applet's Position fields. click
 * then plays a move and returns the dialog text, or null when no dialog appeared. count and direct
 * cell reads check the board afterwards.
 */
package zalnetra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Each test plays the host's part, as javaws does: an AppletStub and AppletContext that give the
 * code base and load images, init, and the applet shown in a frame.
 */
public class AppletsTest {
    private JFrame frame;
    private Applets applet;

    @Before
    public void start() throws Exception {
        // localRun is static and outlives a test; the sending test shows that hosting at the game
        // site address leaves it false, so it is set back here before every host call.
        Applets.localRun = true;
        applet = host("http://localhost/");
    }

    @After
    public void close() {
        frame.dispose();
    }

    private Applets host(String codeBase) throws Exception {
        URL base = new URL(codeBase);
        // One proxy serves as both stub and context, so getAppletContext returns the proxy itself;
        // every method not named below returns null.
        Object stub = Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {AppletStub.class, AppletContext.class},
            (proxy, method, args) -> switch (method.getName()) {
                case "getCodeBase", "getDocumentBase" -> base;
                case "getAppletContext" -> proxy;
                case "getImage" -> Toolkit.getDefaultToolkit().getImage((URL) args[0]);
                case "isActive" -> true;
                default -> null;
            });
        Applets started = new Applets();
        // The stub is attached before init so that init can already ask for the code base.
        started.setStub((AppletStub) stub);
        started.init();
        started.setPreferredSize(new Dimension(450, 480));
        // Each call disposes the previous frame, so close has only the latest frame left to
        // dispose.
        if (frame != null)
            frame.dispose();
        frame = new JFrame();
        frame.add(started);
        frame.pack();
        frame.setVisible(true);
        return started;
    }

    /**
     * Sends a click just inside the top left corner of cell (c, r) as paint draws it; returns the
     * result dialog's title and message, closing it.
     */
    private String click(int c, int r) throws Exception {
        Dimension d = applet.getSize();
        AtomicReference<String> message = new AtomicReference<>();
        // If handling the release opens a modal dialog, dispatchEvent does not return until that
        // dialog goes, so this thread polls every 20 ms and records the text of any showing dialog
        // as "title: message" before disposing it.
        Thread closer = new Thread(() -> {
            while (message.get() == null) {
                for (Window w : Window.getWindows())
                    if (w instanceof JDialog && w.isShowing()) {
                        JDialog dialog = (JDialog) w;
                        JOptionPane pane = (JOptionPane) dialog.getContentPane().getComponent(0);
                        message.set(dialog.getTitle() + ": " + pane.getMessage());
                        dialog.dispose();
                    }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // Interrupted with nothing recorded means no dialog appeared, so click returns
                    // null.
                    return;
                }
            }
        });
        closer.start();
        // At the 450 by 480 size set in host, click(7, 7) lands at x = 7 * 30 + 2 = 212 and y = 7
        // * 32 + 2 = 226.
        applet.dispatchEvent(new MouseEvent(applet, MouseEvent.MOUSE_RELEASED, 0, 0,
                                            c * (d.width / Game.SIZE) + 2,
                                            r * (d.height / Game.SIZE) + 2, 1, false));
        // By the time dispatchEvent returns, any dialog has been recorded; join makes the read
        // below see the closer's final write.
        closer.interrupt();
        closer.join();
        return message.get();
    }

    /**
     * Builds the same "title: message" text that click records, so the two can be compared
     * directly.
     */
    private static String result(String key) {
        return Applets.resourceBundle.getString("resultDialogTitle") + ": "
            + Applets.resourceBundle.getString(key);
    }

    /**
     * Arguments are flat x, y pairs: put('g', 3, 7, 4, 7) fills cell[3][7] and cell[4][7].
     */
    private void put(char stone, int... xy) {
        for (int i = 0; i < xy.length; i += 2)
            applet.gomoku.cell[xy[i]][xy[i + 1]] = stone;
    }

    private int count(char stone) {
        int n = 0;
        for (char[] col : applet.gomoku.cell)
            for (char cell : col)
                if (cell == stone)
                    n++;
        return n;
    }

    /**
     * Changes the given Position in place, so the applet's own pc_current or gamer_current moves
     * with it.
     */
    private static void set(Position p, int x, int y) {
        p.x = x;
        p.y = y;
    }

    @Test
    public void initLoadsResourcesAndRegistersForClicksUntilDestroy() {
        assertNotNull(Applets.resourceBundle.getString("playerWon"));
        assertNotNull(Applets.resourceBundle.getString("compWon"));
        assertEquals(28, new ImageIcon(applet.notImage).getIconWidth());
        assertEquals(28, new ImageIcon(applet.crossImage).getIconWidth());
        // The applet listens to its own clicks, and it is the only listener.
        assertArrayEquals(new Object[] {applet}, applet.getMouseListeners());
        BorderLayout layout = (BorderLayout) applet.getContentPane().getLayout();
        // The bottom strip is 30 pixels high, the preferred height of the advertising panel.
        assertEquals(30, layout.getLayoutComponent(BorderLayout.SOUTH).getHeight());

        applet.destroy();
        assertEquals(0, applet.getMouseListeners().length);
    }

    @Test
    public void winsAreSentOnlyFromTheGameSite() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // With autoflush on, each println reaches the buffer at once, so the assertions read
        // complete output.
        System.setOut(new PrintStream(printed, true));
        try {
            put('g', 3, 7, 4, 7, 5, 7, 6, 7);
            click(7, 7);
            assertTrue(Applets.localRun);
            assertEquals("", printed.toString());

            applet = host("http://www.gamesite.example/games/");
            assertFalse(Applets.localRun);
            // The computer's four in row 7 ends at (6, 7), where both of its positions point, so
            // its answer to any click completes five and sends result 1.
            put('p', 3, 7, 4, 7, 5, 7, 6, 7);
            set(applet.pc_current, 6, 7);
            set(applet.pc_best, 6, 7);
            click(10, 10);
            assertEquals("statistics: game gomoku, result 1", printed.toString().trim());
        } finally {
            System.setOut(out);
        }
    }

    @Test
    public void clickPutsGamerStoneAndComputerAnswers() throws Exception {
        // null means no dialog: the move ended nothing, and the computer answered within four
        // cells of the gamer's stone.
        assertNull(click(7, 7));
        assertEquals('g', applet.gomoku.cell[7][7]);
        assertEquals(1, count('g'));
        assertEquals(1, count('p'));
        Position p = applet.pc_current;
        assertEquals('p', applet.gomoku.cell[p.x][p.y]);
        assertTrue(Math.abs(p.x - 7) <= 4 && Math.abs(p.y - 7) <= 4);

        // clone copies only the outer array, so each column is cloned too; clicks on taken cells
        // must then leave the board unchanged.
        char[][] before = applet.gomoku.cell.clone();
        for (int i = 0; i < before.length; i++)
            before[i] = before[i].clone();
        click(7, 7);
        click(p.x, p.y);
        assertArrayEquals(before, applet.gomoku.cell);

        // Cells 31 pixels wide: the click lands in the cell that is drawn there.
        applet.setPreferredSize(new Dimension(470, 500));
        frame.pack();
        // At 470 by 500, cells are 31 by 33 pixels, so the click lands at (312, 332).
        click(10, 10);
        assertEquals('g', applet.gomoku.cell[10][10]);
    }

    @Test
    public void computerBlocksGamerThreeWhenItLeadsAndExtendsItsOwnLineOtherwise()
        throws Exception {
        // With a single computer stone, the gamer's three at 5 to 7 on row 7 gets blocked at one
        // end.
        put('p', 10, 2);
        set(applet.pc_current, 10, 2);
        put('g', 5, 7, 6, 7);
        click(7, 7);
        assertTrue(applet.gomoku.cell[4][7] == 'p' || applet.gomoku.cell[8][7] == 'p');

        applet.gomoku.newGame();
        put('p', 2, 2, 3, 2, 4, 2);
        set(applet.pc_current, 4, 2);
        put('g', 5, 10, 6, 10);
        click(7, 10);
        // With its own three, the computer extends them and leaves both ends of the gamer's three
        // open.
        assertTrue(applet.gomoku.cell[1][2] == 'p' || applet.gomoku.cell[5][2] == 'p');
        assertEquals('n', applet.gomoku.cell[4][10]);
        assertEquals('n', applet.gomoku.cell[8][10]);
    }

    @Test
    public void computerTakesAnEmptyCellWhenNoWindowIsOpen() throws Exception {
        // Every five-cell window holds both kinds of stone.
        for (int x = 0; x < Game.SIZE; x++)
            for (int y = 0; y < Game.SIZE; y++)
                put((x + 2 * y) % 4 < 2 ? 'g' : 'p', x, y);
        // Leaves (12, 2) as the only free cell once the gamer plays (7, 8); the computer must take
        // it.
        put('n', 7, 8, 12, 2);
        assertNull(click(7, 8));
        assertEquals('g', applet.gomoku.cell[0][0]);
        assertEquals('p', applet.gomoku.cell[12][2]);
    }

    @Test
    public void gamerFiveShowsPlayerWonAndEmptiesTheBoard() throws Exception {
        // The click on (7, 7) makes five across columns 3 to 7.
        put('g', 3, 7, 4, 7, 5, 7, 6, 7);
        assertEquals(result("playerWon"), click(7, 7));
        assertEquals(Game.SIZE * Game.SIZE, count('n'));
    }

    @Test
    public void computerFiveShowsCompWonAndEmptiesTheBoard() throws Exception {
        // Both positions point at the end of the computer's four, so its answer to the click
        // completes five.
        put('p', 2, 2, 3, 2, 4, 2, 5, 2);
        set(applet.pc_current, 5, 2);
        set(applet.pc_best, 5, 2);
        assertEquals(result("compWon"), click(10, 10));
        assertEquals(Game.SIZE * Game.SIZE, count('n'));
    }

    @Test
    public void computerBlocksADiagonalThatEndsAtTheEdge() throws Exception {
        // The gamer's diagonal starts on the left edge, so only its far end can be blocked.
        put('g', 0, 10, 1, 11);
        click(2, 12);
        assertTrue(applet.gomoku.cell[3][13] == 'p' || applet.gomoku.cell[4][14] == 'p');

        applet.gomoku.newGame();
        put('g', 14, 10, 13, 11);
        click(12, 12);
        assertTrue(applet.gomoku.cell[11][13] == 'p' || applet.gomoku.cell[10][14] == 'p');
    }

    @Test
    public void fiveOrMoreInEachDirectionWinsAndFourDoesNot() {
        int[][] directions = {{1, 0}, {0, 1}, {1, 1}, {1, -1}};
        for (int[] d : directions) {
            applet.gomoku.newGame();
            // The last stone starts the run, so the run reaches the end of the area around it.
            set(applet.gamer_current, 5, 7);
            for (int i = 0; i < 4; i++)
                put('g', 5 + i * d[0], 7 + i * d[1]);
            assertFalse(applet.calcVictory("gamer"));
            put('g', 5 + 4 * d[0], 7 + 4 * d[1]);
            assertTrue(applet.calcVictory("gamer"));
            // A sixth stone before the run still wins, so overlong lines count.
            put('g', 5 - d[0], 7 - d[1]);
            assertTrue(applet.calcVictory("gamer"));
        }
    }

    @Test
    public void windowHoldingAnOpponentStoneIsNeverChosen() {
        put('g', 3, 7, 4, 7, 5, 7);
        put('p', 2, 7, 6, 7);
        set(applet.gamer_current, 5, 7);
        applet.calcEnvir(applet.gamer_current);
        // The gamer's three is boxed in by computer stones at 2 and 6, so the best line quality
        // found is 0.
        assertEquals(0, applet.maxQualRow('g').max);
    }
}
