/*
 * Five cells of one candidate window plus its stone count.
 */
package zalnetra;

class Row {
    Position arr[] = new Position [5];
    int max;

    public Row() {
        for (int i = 0; i < 5; i++)
            arr[i] = new Position();
        max = 0;
    }
}
