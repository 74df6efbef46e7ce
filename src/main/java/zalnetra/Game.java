package zalnetra;

/**
 * Gomoku board: cell[x][y] holds 'n' for an empty cell, 'g' for the gamer's stone and 'p' for
 * the computer's. A new board is empty.
 */
class Game {
    public static final int SIZE = 15;
    char cell[][] = new char [SIZE][SIZE];

    public Game() {
        newGame();
    }

    public void newGame() {
        for (int i = 0; i < SIZE; i++)
            for (int j = 0; j < SIZE; j++)
                cell[i][j] = 'n';
    }
}
