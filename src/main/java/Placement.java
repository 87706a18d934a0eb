/**
 * Holds one customer's order: its Customer, ordered tray items, filled cells, grid position, index
 * and flags.
 */
public final class Placement {
    int row = 0;
    int col = 0;
    int mark = -100;
    Customer unit;
    int index = 0;
    public boolean done = false;
    public boolean active = false;
    int[] tray;
    int[] counts;

    public Placement(int mark) {
        this.mark = mark;
    }

}
