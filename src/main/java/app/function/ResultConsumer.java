package app.function;

/**
 * Receives the result of work done off the main thread.
 */
public interface ResultConsumer<T> {
    void accept(T result);
}
