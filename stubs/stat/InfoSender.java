package stat;

/**
 * Stand-in for the client of the game site's statistics service, which can't be had here. It
 * writes one line with the game and the result (0: the gamer won, 1: the computer won) to the
 * standard output and sends nothing anywhere.
 */
public class InfoSender {
    public static void sendInfo(String game, int result) {
        System.out.println("statistics: game " + game + ", result " + result);
    }
}
