/*
 * Holds one int tally that starts at zero and only increases.
 */
package app.inbox.ui;

public class Counter {
    private int count = 0;

    public int getCount() {
        return count;
    }

    public void increment() {
        count++;
    }
}
