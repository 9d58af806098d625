package io.github.telnovik.markitdown;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * A thin, dependency-free Java wrapper around the Python
 * <a href="https://github.com/microsoft/markitdown">MarkItDown</a> CLI.
 *
 * <p>Instances are safe to share across threads. Each conversion spawns the
 * {@code markitdown} executable as a subprocess, so a JVM with the
 * {@code markitdown} CLI installed and on the {@code PATH} is required.</p>
 *
 * <pre>{@code
 * MarkItDown converter = MarkItDown.create();
 * String markdown = converter.convert(Path.of("report.pdf"));
 * }</pre>
 */
public final class MarkItDown {

    private final String executable;
    private final Duration timeout;
    private final Path workingDirectory;
    private final Map<String, String> environment;
    private final boolean usePluginsByDefault;

    private MarkItDown(Builder b) {
        this.executable = b.executable;
        this.timeout = b.timeout;
        this.workingDirectory = b.workingDirectory;
        this.usePluginsByDefault = b.usePluginsByDefault;
        // The encoding variable goes in first and caller entries are added after it, so a caller
        // can override it with environment("PYTHONIOENCODING", ...).
        Map<String, String> env = new LinkedHashMap<>();
        // Ensure UTF-8 output regardless of the JVM's default charset.
        env.put("PYTHONIOENCODING", "utf-8");
        env.putAll(b.environment);
        this.environment = Collections.unmodifiableMap(env);
    }

    /** Creates a converter using the default {@code markitdown} executable. */
    public static MarkItDown create() {
        return builder().build();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Converts the file at {@code file} to Markdown using default options.
     *
     * @param file path to the input document
     * @return the Markdown representation
     * @throws MarkItDownException if the conversion fails
     */
    public String convert(Path file) {
        return convert(file, ConversionOptions.defaults());
    }

    /**
     * Converts the file at {@code file} to Markdown.
     *
     * @param file    path to the input document
     * @param options per-invocation options
     * @return the Markdown representation
     * @throws MarkItDownException if the conversion fails
     */
    public String convert(Path file, ConversionOptions options) {
        Objects.requireNonNull(file, "file");
        Objects.requireNonNull(options, "options");
        if (!Files.exists(file)) {
            throw new MarkItDownException("Input file does not exist: " + file);
        }
        List<String> command = baseCommand(options);
        // The path is made absolute so it still resolves when a working directory is set for the
        // subprocess.
        command.add(file.toAbsolutePath().toString());
        ProcessResult result = run(command, null);
        return stdoutAsMarkdown(result);
    }

    /**
     * Converts an in-memory document to Markdown. MarkItDown will guess the
     * file format from the bytes, so set {@link ConversionOptions.Builder#extensionHint(String)}
     * or {@link ConversionOptions.Builder#mimeTypeHint(String)} for best accuracy.
     *
     * @param data    document contents
     * @param options per-invocation options
     * @return the Markdown representation
     * @throws MarkItDownException if the conversion fails
     */
    public String convert(byte[] data, ConversionOptions options) {
        Objects.requireNonNull(data, "data");
        Objects.requireNonNull(options, "options");
        // No path argument is added, so the CLI reads the document from standard input.
        ProcessResult result = run(baseCommand(options), data);
        return stdoutAsMarkdown(result);
    }

    /** Converts an input stream. The stream is read fully before conversion. */
    public String convert(InputStream input, ConversionOptions options) {
        Objects.requireNonNull(input, "input");
        // The whole stream is buffered in memory, and a read failure surfaces as
        // UncheckedIOException rather than MarkItDownException. The stream is not closed here.
        return convert(readAll(input), options);
    }

    /**
     * Converts {@code input} and writes the Markdown directly to {@code output}.
     *
     * @throws MarkItDownException if the conversion fails
     */
    public void convertToFile(Path input, Path output, ConversionOptions options) {
        Objects.requireNonNull(input, "input");
        Objects.requireNonNull(output, "output");
        Objects.requireNonNull(options, "options");
        if (!Files.exists(input)) {
            throw new MarkItDownException("Input file does not exist: " + input);
        }
        List<String> command = baseCommand(options);
        // The output flag and path must precede the input path, which stays the last argument as
        // in the other conversion paths.
        command.add("-o");
        command.add(output.toAbsolutePath().toString());
        command.add(input.toAbsolutePath().toString());
        // Output goes to the file, so captured stdout is discarded. A failed run still throws from
        // run.
        run(command, null);
    }

    /** Returns the version reported by {@code markitdown --version}. */
    public String version() {
        List<String> command = new ArrayList<>();
        command.add(executable);
        command.add("--version");
        ProcessResult result = run(command, null);
        return new String(result.stdout, StandardCharsets.UTF_8).trim();
    }

    /**
     * Returns {@code true} if the configured {@code markitdown} executable can be
     * launched. This is a probe that runs {@code --version} once.
     */
    public boolean isAvailable() {
        try {
            version();
            return true;
        } catch (MarkItDownException e) {
            // Only MarkItDownException counts as unavailable: a missing executable, a non-zero
            // exit, a timeout or an interrupt.
            return false;
        }
    }

    /** Lists installed MarkItDown plugins, as printed by {@code markitdown --list-plugins}. */
    public String listPlugins() {
        List<String> command = new ArrayList<>();
        command.add(executable);
        command.add("--list-plugins");
        ProcessResult result = run(command, null);
        return new String(result.stdout, StandardCharsets.UTF_8).trim();
    }

    private List<String> baseCommand(ConversionOptions options) {
        List<String> command = new ArrayList<>();
        command.add(executable);
        // The builder-wide plugin flag is added before per-call options, so "-p" may appear twice
        // when both are set.
        if (usePluginsByDefault) {
            command.add("-p");
        }
        command.addAll(options.toArguments());
        return command;
    }

    private String stdoutAsMarkdown(ProcessResult result) {
        // markitdown writes a trailing newline after the document body; strip exactly one.
        String text = new String(result.stdout, StandardCharsets.UTF_8);
        // "\r\n" is checked first so a Windows line ending is removed whole. Exactly one trailing
        // line break is removed, e.g. "a\n\n" becomes "a\n".
        if (text.endsWith("\r\n")) {
            return text.substring(0, text.length() - 2);
        }
        if (text.endsWith("\n")) {
            return text.substring(0, text.length() - 1);
        }
        return text;
    }

    private ProcessResult run(List<String> command, byte[] stdin) {
        ProcessBuilder pb = new ProcessBuilder(command);
        if (workingDirectory != null) {
            pb.directory(workingDirectory.toFile());
        }
        // Entries are layered on top of the inherited JVM environment; nothing inherited is
        // removed.
        pb.environment().putAll(environment);

        Process process;
        try {
            process = pb.start();
        } catch (IOException e) {
            throw new MarkItDownException(
                    "Failed to start MarkItDown. Is '" + command.get(0) + "' installed and on the PATH? "
                            + "Install it with: pip install 'markitdown[all]'", e);
        }

        ByteArrayOutputStream outBuf = new ByteArrayOutputStream();
        ByteArrayOutputStream errBuf = new ByteArrayOutputStream();
        // Both streams are drained on separate threads before stdin is written and before waiting.
        // Otherwise a full pipe buffer could block the child, and waitFor would never return or
        // would time out.
        Thread outThread = pump(process.getInputStream(), outBuf);
        Thread errThread = pump(process.getErrorStream(), errBuf);
        outThread.start();
        errThread.start();

        // Standard input is always closed, even with no data, so a CLI reading stdin sees
        // end-of-input instead of hanging. It is written on its own thread so a child that does
        // not read it cannot block the caller past the timeout.
        Thread inThread = new Thread(() -> {
            try (OutputStream os = process.getOutputStream()) {
                if (stdin != null) {
                    os.write(stdin);
                }
            } catch (IOException ignored) {
                // The process may have exited early (for example, due to a bad file);
                // its exit code will surface through the normal path below.
            }
        }, "markitdown-io");
        inThread.setDaemon(true);
        inThread.start();

        boolean finished;
        try {
            if (timeout != null) {
                // With no timeout configured the wait is unbounded.
                finished = process.waitFor(timeout.toMillis(), TimeUnit.MILLISECONDS);
            } else {
                process.waitFor();
                finished = true;
            }
        } catch (InterruptedException e) {
            // The child is killed before rethrowing so an interrupted caller leaves no orphan
            // process, and the interrupt flag is restored.
            process.destroyForcibly();
            Thread.currentThread().interrupt();
            throw new MarkItDownException("Interrupted while waiting for MarkItDown", e);
        }

        if (!finished) {
            // After a forced kill the pump threads end when the pipes close; they are daemon
            // threads, so they are not joined here.
            process.destroyForcibly();
            throw new MarkItDownException("MarkItDown timed out after " + timeout);
        }

        // Joined before reading the buffers so all output written before exit is captured.
        joinQuietly(outThread);
        joinQuietly(errThread);
        int exitCode = process.exitValue();
        if (exitCode != 0) {
            // Stderr is only decoded on failure; on success it is collected and dropped.
            String stderr = new String(errBuf.toByteArray(), StandardCharsets.UTF_8).trim();
            throw new MarkItDownException(
                    "MarkItDown exited with status " + exitCode + (stderr.isEmpty() ? "" : ": " + stderr),
                    exitCode, stderr, null);
        }
        return new ProcessResult(exitCode, outBuf.toByteArray());
    }

    private static Thread pump(InputStream in, ByteArrayOutputStream out) {
        Thread t = new Thread(() -> {
            byte[] buffer = new byte[8192];
            int read;
            try {
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } catch (IOException ignored) {
                // Stream closed because the process was destroyed — that's fine.
            }
        }, "markitdown-io");
        // Daemon threads keep a stuck pipe from holding the JVM open at shutdown.
        t.setDaemon(true);
        return t;
    }

    private static void joinQuietly(Thread t) {
        try {
            t.join();
        } catch (InterruptedException e) {
            // An interrupt stops the join early with the buffer possibly incomplete, so it fails
            // the call and keeps the flag set.
            Thread.currentThread().interrupt();
            throw new MarkItDownException("Interrupted while waiting for MarkItDown", e);
        }
    }

    private static byte[] readAll(InputStream in) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int read;
        try {
            while ((read = in.read(chunk)) != -1) {
                buf.write(chunk, 0, read);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to read input stream", e);
        }
        return buf.toByteArray();
    }

    private static final class ProcessResult {
        final int exitCode;
        final byte[] stdout;

        ProcessResult(int exitCode, byte[] stdout) {
            this.exitCode = exitCode;
            this.stdout = stdout;
        }
    }

    /** Fluent builder for {@link MarkItDown}. */
    public static final class Builder {
        private String executable = "markitdown";
        private Duration timeout;
        private Path workingDirectory;
        private final Map<String, String> environment = new HashMap<>();
        private boolean usePluginsByDefault;

        private Builder() {
        }

        /** Path to the {@code markitdown} executable (default: {@code markitdown}). */
        public Builder executable(String executable) {
            this.executable = Objects.requireNonNull(executable, "executable");
            return this;
        }

        /** Maximum time a single conversion may run before it is forcibly terminated. */
        public Builder timeout(Duration timeout) {
            this.timeout = timeout;
            return this;
        }

        /** Working directory for the spawned process. */
        public Builder workingDirectory(Path workingDirectory) {
            this.workingDirectory = workingDirectory;
            return this;
        }

        /** Adds an environment variable for the spawned process. */
        public Builder environment(String key, String value) {
            // Keys and values must be non-null, as ProcessBuilder's environment map rejects null.
            this.environment.put(Objects.requireNonNull(key, "key"), Objects.requireNonNull(value, "value"));
            return this;
        }

        /** Enables third-party plugins by default on every conversion. */
        public Builder usePlugins(boolean usePlugins) {
            this.usePluginsByDefault = usePlugins;
            return this;
        }

        public MarkItDown build() {
            return new MarkItDown(this);
        }
    }
}
