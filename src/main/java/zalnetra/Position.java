/*
 * Mutable board coordinate pair, both starting at 0.
 */
package zalnetra;

class Position {
    public int x = 0;
    public int y = 0;

    public Position() {
    }
}
