package app.function;

import java.io.IOException;

/**
 * Background file work that may fail with an IOException.
 */
public interface IoTask {
    void run() throws IOException;
}
