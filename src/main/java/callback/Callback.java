package callback;

/**
 * A step of work handed to AsyncRunner.
 */
public interface Callback {
    void run();
}
