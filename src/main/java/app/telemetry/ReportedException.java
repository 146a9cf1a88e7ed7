/*
 * Wraps a reported throwable, keeping it as this exception's cause.
 */
package app.telemetry;

/**
 * 包装上报到崩溃报告工具的异常
 */
public class ReportedException extends Exception {
    public ReportedException(Throwable exception) {
        super(exception);
    }
}
