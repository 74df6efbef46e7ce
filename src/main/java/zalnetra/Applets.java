/*
 * Plays gomoku against the user on a square board held in gomoku.cell, where 'n' is an empty cell,
 * 'g' the player's stone and 'p' the computer's. A mouse release maps the click to a cell, places
 * the player's stone and checks for five in a line. If the player has not won, bestStep chooses
 * the computer's reply, which is placed, drawn with a blink and checked the same way. The fields
 * current, begin and end hold a window around one anchor cell. calcEnvir must set them before any
 * qual or maxQual method reads them. The four anchor positions persist between moves and steer
 * bestStep's search.
 */
package zalnetra;

import adv.AdvPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JApplet;
import javax.swing.JOptionPane;

import stat.InfoSender;

public class Applets extends JApplet implements MouseListener {
    /**
     * Set by init; mouseReleased reads its dialog texts, so init must run before any click is
     * handled.
     */
    public static ResourceBundle resourceBundle;

    /**
     * Milliseconds repaintCell sleeps before drawing the computer's stone; its two later pauses
     * each take half of this.
     */
    public static final long moveDelay = 400;

    private static final String gameName = "gomoku";

    /**
     * Starts true and becomes false in init only for two specific host names; while it is true,
     * sendStat sends nothing.
     */
    public static boolean localRun = true;

    /**
     * mouseReleased passes 0 for a player win and 1 for a computer win; a RuntimeException from
     * the send is caught here, so it never reaches the click handler.
     */
    public static void sendStat(String game, int result) {
        if(!localRun) {
            try {
                InfoSender.sendInfo(game, result);
            } catch (RuntimeException e) {
            }
        }
    }

    /**
     * Board state, indexed as cell[column][row] by every method below.
     */
    Game gomoku = new Game();

    /**
     * The last cells played by each side, plus the cells each side's best window was last found
     * around; bestStep copies a current anchor into its best anchor when it commits to attacking.
     */
    Position pc_current  = new Position();
    Position pc_best     = new Position();
    Position gamer_current= new Position();
    Position gamer_best   = new Position();
    /**
     * Scan state shared by all qual and maxQual methods; calcEnvir sets it, pointing current at an
     * anchor and clipping begin and end to within four cells.
     */
    Position current = new Position();
    Position begin = new Position();
    Position end = new Position();

    char row[] = new char[5];

    Image  notImage;
    Image  crossImage;

    public void init() {
        if( getCodeBase().getHost().equalsIgnoreCase("gamesite.example")
            || getCodeBase().getHost().equalsIgnoreCase("www.gamesite.example") )
            localRun = false;

        resourceBundle =
            ResourceBundle.getBundle(
                "zalnetra/res/strings",
                Locale.getDefault());
        // Images are loaded from the classpath next to the code, not from the code base.
        notImage = getImage(getClass().getResource("/zalnetra/res/images/not.gif"));
        crossImage = getImage(getClass().getResource("/zalnetra/res/images/cross.gif"));
        addMouseListener(this);
        add(new AdvPanel(this).getPanel(), "South");
    }

    /**
     * Reports 30 pixels less height than the applet has, so paint and the click mapping both lay
     * the board over the reduced area only.
     */
    public Dimension getSize() {
        Dimension d = super.getSize();
        return new Dimension(d.width, d.height - 30);
    }

    public void destroy() {
        removeMouseListener(this);
    }

    /**
     * Returns the longest unbroken run of find along row current.y, from column begin.x to end.x.
     * Example: with cells g g n g g g, the run of 2 is stored at the n, and the run of 3 reaches
     * the edge, giving 3.
     */
    int qualRow(Position begin, Position current,
                Position end, char find){
	int buf = 0;
    	int max = 0;

        for(int i = begin.x, j = current.y; i <= end.x; i++) {
	    if (gomoku.cell[i][j] == find)
         	buf++;
            else
                {
                    if (buf  > max)
                        max = buf;
                    buf = 0;
                }
        }
        // A run that reaches end.x never meets a non-matching cell, so it is counted here.
        if (buf  > max)
            max = buf;
        buf = 0;

        return max;
    }

    /**
     * Same as qualRow, but down column current.x from begin.y to end.y.
     */
    int qualCol(Position begin, Position current,
                Position end, char find){
	int buf = 0;
	int max = 0;

        for (int i = current.x, j = begin.y; j <= end.y; j++) {
	    if(gomoku.cell[i][j] == find)
                    buf++;
            else
                {
                    if (buf  > max)
                        max = buf;
                    buf = 0;
                }
        }
        if (buf  > max)
            max = buf;
        buf = 0;

	return max;
    }

    /**
     * Walks back from current, decreasing x and y together until either reaches begin. It then
     * counts the longest run of find going forward while both coordinates stay within end.
     * Example: current (2,6) with begin (0,2) stops at (0,4).
     */
    int qualDiagonal1(Position begin, Position current,
                      Position end, char find) {
	int buf = 0;
	int max = 0;
	Position buf_pos = new Position();
	buf_pos.x = current.x;
	buf_pos.y = current.y;

	while (buf_pos.x > begin.x &&
	       buf_pos.y > begin.y) {
	    buf_pos.x--;
	    buf_pos.y--;
	}

        for (int i = buf_pos.x, j = buf_pos.y;
	     i <= end.x && j <= end.y; i++, j++) {
            if (gomoku.cell[i][j] == find)
		buf++;
            else {
		if (buf > max)
		    max = buf;
		buf = 0;
	    }
	}
        if (buf  > max)
	    max = buf;
        buf = 0;
	return max;
    }

    /**
     * Walks up the other diagonal, with x rising and y falling, until x reaches end.x or y reaches
     * begin.y. It then scans back with x falling and y rising while x stays at or above begin.x
     * and y at or below end.y.
     */
    int qualDiagonal2(Position begin, Position current,
                      Position end, char find){
	int buf = 0;
	int max = 0;
	Position buf_pos = new Position();
	buf_pos.x = current.x;
	buf_pos.y = current.y;

	while (buf_pos.x < end.x &&
	       buf_pos.y > begin.y) {
	    buf_pos.x++;
	    buf_pos.y--;
	}

        for (int i = buf_pos.x, j = buf_pos.y;
	     i >= begin.x && j <= end.y; i--, j++) {
            if (gomoku.cell[i][j] == find)
		buf++;
            else {
		if (buf > max)
		    max = buf;
		buf = 0;
	    }
	}
        if (buf  > max)
	    max = buf;
        buf = 0;
	return max;
    }

    // 'n' marks an empty cell, 'g' the gamer's stone, 'p' the computer's
    boolean yourMove(int c, int r) {
	if (gomoku.cell[c][r] == 'n')
            return true;
	return false;
    }

    /**
     * Centres the window on the side's last stone, then checks row, column and both diagonals in
     * turn, returning at the first that holds at least five in a row.
     */
    boolean calcVictory(String player){
        char find;
        if(player == "gamer") {
            find = 'g';
            calcEnvir(gamer_current);
        }
        else{
            find = 'p';
            calcEnvir(pc_current);
        }

	if(qualRow(begin, current,
                   end, find) >= 5)
            return true;
	if(qualCol(begin, current,
                   end, find) >= 5)
            return true;
	if(qualDiagonal1(begin, current,
			 end, find) >= 5)
            return true;
	if(qualDiagonal2(begin, current,
			    end, find) >= 5)
            return true;
	return false;
    }

    /**
     * Finds, along column current.x, the five-cell window with the most find stones and no
     * opponent stones, and records its cells. Max stays 0 when no window has at least one find
     * stone.
     */
    Row maxQualCol(char find)
    {
	Row maxRow = new Row();
	int qualR = 0;
        int qual_find = 0;
        int qual_zero = 0;
        // Number of window starts. A full nine-cell span gives 9 % 5 + 1 = 5 starts, k = 0 to 4,
        // so the last window ends at end.y; a span of 7 near an edge gives 3.
        qualR = (end.y - begin.y + 1) % 5 + 1;

	for (int k = 0; k < qualR; k++)
        {
	    for (int i = current.x , j = begin.y + k;
                 j < begin.y + 5 + k; j++)
            {
                if (gomoku.cell[i][j] == find)
                    qual_find++;
                if (gomoku.cell[i][j] == 'n')
		    qual_zero++;
            }
            // Every cell that is not find must be empty; the strict greater-than keeps the first
            // of several windows with equal counts.
            if ((qual_find > maxRow.max) &&
		(qual_zero == 5 - qual_find))
            {
                maxRow.max = qual_find;
                for (int i = 0; i < 5; i++)
                {
                    maxRow.arr[i].y = begin.y + k + i;
                    maxRow.arr[i].x = current.x;
                }
            }
	    // Counters restart for each window.
	    qual_find = 0;
	    qual_zero = 0;
        }
        return maxRow;
    }

    /**
     * Same as maxQualCol, but along row current.y, with windows moving in x.
     */
    Row maxQualRow(char find) {
	Row maxRow = new Row();
	int qualR = 0;
        int qual_find = 0;
        int qual_zero = 0;
        qualR = (end.x - begin.x + 1) % 5 + 1;

	for (int k = 0; k < qualR; k++)
        {
            for (int i = begin.x + k , j = current.y;
                 i < begin.x + 5 + k; i++)
            {
                if (gomoku.cell[i][j] == find)
                    qual_find++;
                if (gomoku.cell[i][j] == 'n')
		    qual_zero++;
            }
	    if ((qual_find > maxRow.max) &&
		(qual_zero == 5 - qual_find))
            {
                maxRow.max = qual_find;
                for (int i = 0; i < 5; i++)
                {
		    maxRow.arr[i].x = begin.x + k + i;
		    maxRow.arr[i].y = current.y;
                }
            }
	    qual_find = 0;
	    qual_zero = 0;
        }
        return maxRow;
    }

    Row maxQualDiagonal1(char find) {
	Row maxRow = new Row();
	int qualR = 0;
        int qual_find = 0;
        int qual_zero = 0;
	Position buf = new Position();
	buf.x = current.x;
	buf.y = current.y;

	while (buf.x > begin.x &&
	       buf.y > begin.y) {
	    buf.x--;
	    buf.y--;
	}

	// Returns an empty Row when end lies fewer than four steps from buf on either axis, so that
	// no five-cell window fits.
	if((end.x - buf.x < 4) ||
	   (end.y - buf.y < 4))
	    return maxRow;

	// The window count comes from the shorter remaining axis. Example: buf (0,3) and end (8,10)
	// give lengths 9 and 8, so (7 + 1) % 5 + 1 = 4 starts.
	if (end.x - buf.x < end.y - buf.y)
	    qualR = (end.x - buf.x + 1) % 5 + 1;
	else
	    qualR = (end.y - buf.y + 1) % 5 + 1;

        for (int k = 0; k < qualR; k++)
        {
	    for (int i = buf.x + k , j = buf.y + k;
		 i < buf.x + 5 + k && j < buf.y + 5 + k;
		 i++, j++)
            {
		if (gomoku.cell[i][j] == find)
		    qual_find++;
		if (gomoku.cell[i][j] == 'n')
		    qual_zero++;
	    }
	    if ((qual_find > maxRow.max) &&
		(qual_zero == 5 - qual_find))
            {
		maxRow.max = qual_find;
		for (int i = 0; i < 5; i++)
		{
		    maxRow.arr[i].x = buf.x + k + i;
		    maxRow.arr[i].y = buf.y + k + i;
	        }
            }
	    qual_find = 0;
	    qual_zero = 0;
        }
	return maxRow;
    }

    /**
     * Same as maxQualDiagonal1 on the other diagonal: buf is walked to the top-right end, and each
     * window runs with x falling and y rising.
     */
    Row maxQualDiagonal2(char find) {
	Row maxRow = new Row();
	int qualR = 0;
        int qual_find = 0;
        int qual_zero = 0;
	Position buf = new Position();
	buf.x = current.x;
	buf.y = current.y;

	while (buf.x < end.x &&
	       buf.y > begin.y) {
	    buf.x++;
	    buf.y--;
	}

	// Returns an empty Row when fewer than five cells remain on either axis.
	if((buf.x - begin.x < 4) ||
	   (end.y - buf.y < 4))
	    return maxRow;

	if (buf.x - begin.x < end.y - buf.y)
	    qualR = (buf.x - begin.x + 1) % 5 + 1;
	else
	    qualR = (end.y - buf.y + 1) % 5 + 1;

        for (int k = 0; k < qualR; k++)
        {
	    for (int i = buf.x - k , j = buf.y + k;
                 i > buf.x - 5 - k && j < buf.y + 5 + k;
                 i--, j++)
            {
		if (gomoku.cell[i][j] == find)
		    qual_find++;
		if (gomoku.cell[i][j] == 'n')
		    qual_zero++;
            }
            if ((qual_find > maxRow.max) &&
		(qual_zero == 5 - qual_find))
            {
		maxRow.max = qual_find;
		for (int i = 0; i < 5; i++)
                {
                    maxRow.arr[i].x = buf.x - k - i;
                    maxRow.arr[i].y = buf.y + k + i;
                }
            }
	    qual_find = 0;
	    qual_zero = 0;
        }
	return maxRow;
    }

    // Sets begin/end to the area within four cells of current, clipped to the board
    void calcEnvir(Position current){
        // Stores a reference to the caller's Position, so later changes to that anchor show
        // through current. Example: current (2,5) gives begin (0,1) and end (6,9) on a board at
        // least 10 wide.
        this.current = current;
	begin.x = current.x - 4;
	if (begin.x < 0)
	    begin.x = 0;
	begin.y = current.y - 4;
	if (begin.y < 0)
	    begin.y = 0;
	end.x = current.x + 4;
	if (end.x >= gomoku.SIZE)
	    end.x = gomoku.SIZE - 1;
	end.y = current.y + 4;
	if (end.y >= gomoku.SIZE)
	    end.y = gomoku.SIZE - 1;
    }

    /**
     * Scores the open windows around four anchors: the player's last and best stones for defence,
     * and the computer's last and best stones for attack. It then returns an empty cell of the
     * chosen window.
     */
    Position bestStep() {
        Position best_step = new Position();
	Row bestRowProtect = new Row();
	Row bestRowAttack = new Row();
	Row pcCurrent = new Row();
	Row pcBest = new Row();
	Row gamerCurrent = new Row();
	Row gamerBest = new Row();
	Row bestRow = new Row();
        // Index of the window's last cell; the search at the end walks back from it to an empty
        // cell.
        int i = 4;

	calcEnvir(gamer_current);

            gamerCurrent = maxQualRow('g');
	    // When a maxQual result wins, the same method is called again; the board has not changed,
	    // so it returns the same cells.
	    if(maxQualCol('g').max > gamerCurrent.max)
                gamerCurrent = maxQualCol('g');
	    if(maxQualDiagonal1('g').max > gamerCurrent.max)
                gamerCurrent = maxQualDiagonal1('g');
	    if(maxQualDiagonal2('g').max > gamerCurrent.max)
                gamerCurrent = maxQualDiagonal2('g');

	calcEnvir(gamer_best);

            gamerBest = maxQualRow('g');
	    if(maxQualCol('g').max > gamerBest.max)
                gamerBest = maxQualCol('g');
	    if(maxQualDiagonal1('g').max > gamerBest.max)
                gamerBest = maxQualDiagonal1('g');
	    if(maxQualDiagonal2('g').max > gamerBest.max)
                gamerBest = maxQualDiagonal2('g');

	    // On equal counts, the window around the player's last stone is used.
	    if (gamerBest.max > gamerCurrent.max)
		bestRowProtect = gamerBest;
	    else
		bestRowProtect = gamerCurrent;

	calcEnvir(pc_current);

            pcCurrent = maxQualRow('p');
	    if(maxQualCol('p').max > pcCurrent.max)
                pcCurrent = maxQualCol('p');
	    if(maxQualDiagonal1('p').max > pcCurrent.max)
                pcCurrent = maxQualDiagonal1('p');
	    if(maxQualDiagonal2('p').max > pcCurrent.max)
                pcCurrent = maxQualDiagonal2('p');

	calcEnvir(pc_best);

            pcBest = maxQualRow('p');
	    if(maxQualCol('p').max > pcBest.max)
                pcBest = maxQualCol('p');
	    if(maxQualDiagonal1('p').max > pcBest.max)
                pcBest = maxQualDiagonal1('p');
	    if(maxQualDiagonal2('p').max > pcBest.max)
                pcBest = maxQualDiagonal2('p');

	    if (pcBest.max > pcCurrent.max)
		bestRowAttack = pcBest;
	    else
		bestRowAttack = pcCurrent;


	    // The computer defends when the player's window holds three or more stones and beats the
	    // attack, or when the computer has no open window. Example: protect 3 against attack 2
	    // defends; 3 against 3 attacks.
	    if (((bestRowProtect.max >= 3) &&
		 (bestRowProtect.max > bestRowAttack.max)) ||
		(bestRowAttack.max == 0))
		bestRow = bestRowProtect;
	    else {
		// When attacking despite a threat of three or more, gamer_best is reset to the player's
		// last stone.
		if (bestRowProtect.max <= bestRowAttack.max &&
		    bestRowProtect.max >= 3) {
		    gamer_best.x = gamer_current.x;
		    gamer_best.y = gamer_current.y;
		}
		bestRow = bestRowAttack;
		pc_best.x = pc_current.x;
		pc_best.y = pc_current.y;
	    }

	    // With no open window around any anchor, the last empty cell of the board takes the
	    // window's last place.
	    if (bestRow.max == 0)
		for (int x = 0; x < gomoku.SIZE; x++)
		    for (int y = 0; y < gomoku.SIZE; y++)
			if (gomoku.cell[x][y] == 'n') {
			    // i is still 4 here, so the cell fills the window's last place.
			    bestRow.arr[i].x = x;
			    bestRow.arr[i].y = y;
			}

	    // Picks the empty cell nearest the window's end. Example: stones at indices 3 and 4 with
	    // index 2 empty give arr[2].
	    while (gomoku.cell[bestRow.arr[i].x][bestRow.arr[i].y] != 'n'
		   && i > 0)
	      i--;

        best_step.x = bestRow.arr[i].x;
        best_step.y = bestRow.arr[i].y;

        return best_step;
    }

    public void mouseReleased(MouseEvent e) {
        int x = e.getX();
        int y = e.getY();
        Dimension d = getSize();
	// Maps pixels to cells with the cell size that paint uses. For example, width 450 gives
	// cells 30 wide, and x 100 gives column 100 / 30 = 3.
	int c = x / (d.width / gomoku.SIZE);
	int r = y / (d.height / gomoku.SIZE);
        Position step = new Position();

        // Clicks on occupied cells do nothing.
        if(yourMove(c, r))
        {
            gomoku.cell[c][r] = 'g';
            gamer_current.x = c;
            gamer_current.y = r;
            // Delay 0 draws the player's stone at once, before any check or computer move.
            repaintCell(0, 'g');

            String mesTitle = resourceBundle.getString("resultDialogTitle");

	    // The player's win is checked before the computer moves; the board is reset and fully
	    // redrawn after the dialog closes.
	    if (calcVictory("gamer")) {
                Applets.sendStat(gameName, 0);
                JOptionPane.showMessageDialog(
                    this,
                    resourceBundle.getString("playerWon"),
                    mesTitle,
                    JOptionPane.PLAIN_MESSAGE);
                gomoku.newGame();
                repaint();
	    }
	    else {
                step = bestStep();
                // pc_current must be updated before repaintCell and calcVictory, because both read
                // it.
                gomoku.cell[step.x][step.y] = 'p';
                pc_current.x = step.x;
                pc_current.y = step.y;
                repaintCell(moveDelay, 'p');
	        if(calcVictory("pc")) {
                    Applets.sendStat(gameName, 1);
                    JOptionPane.showMessageDialog(
                        this,
                        resourceBundle.getString("compWon"),
                        mesTitle,
                        JOptionPane.PLAIN_MESSAGE);
                    gomoku.newGame();
                    repaint();
                }
            }
        }
    }

    /**
     * Empty because MouseListener requires these methods; only releases are used.
     */
    public void mousePressed(MouseEvent e) {
    }

    public void mouseClicked(MouseEvent e) {
    }
    public void mouseEntered(MouseEvent e) {
     }

    public void mouseExited(MouseEvent e) {
     }

    /**
     * Draws the SIZE - 1 inner grid lines, then each cell's image or a cleared interior. Example:
     * with cells 30 wide, column 3 is cleared from x 92 for 28 pixels, leaving the lines at 90 and
     * 120.
     */
    public void paint(Graphics g) {
	Dimension d = getSize();
	g.setColor(Color.black);
	int xoff = d.width /  gomoku.SIZE;
	int yoff = d.height /  gomoku.SIZE;

        for(int i = 1; i < gomoku.SIZE; ++i) {
	    g.drawLine(i * xoff, 0,
                       i * xoff, d.height);
	    g.drawLine(0, i * yoff,
                       d.width, i * yoff);
        }
        for(int i = 0; i < gomoku.SIZE; ++i) {
            for(int j = 0; j < gomoku.SIZE; ++j) {
	        if(gomoku.cell[i][j] == 'g')
                    g.drawImage(
                        notImage,
                        i*xoff + 1,
                        j*yoff + 1,
                        this);
                else if(gomoku.cell[i][j] == 'p')
                    g.drawImage(
                        crossImage,
                        i*xoff + 1,
                        j*yoff + 1,
                        this);
                else
                    g.clearRect(
                        i*xoff + 2,
                        j*yoff + 2,
                        xoff - 2,
                        yoff - 2);
              }
        }
    }
    /**
     * Draws straight onto the component, outside paint. For the computer, it redraws the player's
     * stone and then blinks the cross: with delay 400 it sleeps 400, 200 and 200 ms on the calling
     * thread.
     */
    public void repaintCell(long delay, char player) {
        Graphics g = getGraphics();
	Dimension d = getSize();
	g.setColor(Color.black);
	int xoff = d.width /  gomoku.SIZE;
	int yoff = d.height /  gomoku.SIZE;
        if(player == 'g') {
            g.drawImage(
                notImage,
                gamer_current.x*xoff + 1,
                gamer_current.y*yoff + 1,
                this);
        }
        else
        if(player == 'p') {
            try {
                g.drawImage(
                    notImage,
                    gamer_current.x*xoff + 1,
                    gamer_current.y*yoff + 1,
                    this);
                Thread.sleep(delay);
                g.drawImage(
                    crossImage,
                    pc_current.x*xoff + 1,
                    pc_current.y*yoff + 1,
                    this);
                Thread.sleep(delay/2);
                g.clearRect(
                    pc_current.x*xoff + 2,
                    pc_current.y*yoff + 2,
                    xoff - 2,
                    yoff - 2);
                Thread.sleep(delay/2);
                g.drawImage(
                    crossImage,
                    pc_current.x*xoff + 1,
                    pc_current.y*yoff + 1,
                    this);
            }
            catch(InterruptedException ex) {
            }
        }
        // The Graphics object came from getGraphics here, so it is released here.
        g.dispose();
    }
}
