package io.github.telnovik.markitdown;

/**
 * Thrown when a MarkItDown run cannot be started, fails, times out or is interrupted.
 *
 * <p>When the CLI exits with a non-zero status, the exit code and its standard error are kept;
 * otherwise the exit code is {@code -1} and stderr is {@code null}.</p>
 */
public class MarkItDownException extends RuntimeException {

    private final int exitCode;
    private final String stderr;

    public MarkItDownException(String message) {
        this(message, null);
    }

    public MarkItDownException(String message, Throwable cause) {
        this(message, -1, null, cause);
    }

    public MarkItDownException(String message, int exitCode, String stderr, Throwable cause) {
        super(message, cause);
        this.exitCode = exitCode;
        this.stderr = stderr;
    }

    /** Exit status of the CLI, or {@code -1} when no exit status was observed. */
    public int getExitCode() {
        return exitCode;
    }

    /** Standard error of the CLI, or {@code null} when no exit status was observed. */
    public String getStderr() {
        return stderr;
    }
}
