/*
 * Exercises MarkItDown end to end against the markitdown CLI on the PATH: file, byte and stream
 * input, hints and options turned into CLI flags, writing to a file, plugins, builder settings
 * such as timeout, working directory and environment, and the errors raised for missing input, an
 * absent or failing CLI and an interrupted thread. Most tests compare exact Markdown, so they
 * depend on the CLI's own output. The missingCli instance names an executable that cannot be
 * found, to reach the failure paths.
 */
package io.github.telnovik.markitdown;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeout;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the library against the markitdown CLI on the PATH. */
class MarkItDownTest {

    @TempDir
    Path dir;

    private final MarkItDown markItDown = MarkItDown.create();
    /**
     * Used both to check that isAvailable() is false and to show that input checks happen before
     * any process is started.
     */
    private final MarkItDown missingCli = MarkItDown.builder().executable("no-such-markitdown").build();

    private Path write(String name, String text) throws IOException {
        return Files.writeString(dir.resolve(name), text);
    }

    private static ConversionOptions.Builder options() {
        return ConversionOptions.builder();
    }

    @Test
    void convertsFileKeepingNonAsciiAndDroppingOneLineBreak() throws IOException {
        // Cyrillic and accented letters come back intact, so the CLI's output is decoded without
        // loss.
        assertEquals("# Привет\n\nhéllo", markItDown.convert(write("a.html", "<h1>Привет</h1><p>héllo</p>")));
        // The CLI prints "line\n" plus its own line break; only the latter is dropped.
        assertEquals("line\n", markItDown.convert(write("a.txt", "line\n")));
    }

    @Test
    void passesHintsToTheCli() throws IOException {
        // With no extension the CLI must detect CSV from the content and renders a table; hints
        // saying plain text make it return the raw lines.
        Path csv = write("data", "a,b\n1,2\n");
        assertEquals("| a | b |\n| --- | --- |\n| 1 | 2 |", markItDown.convert(csv));
        assertEquals("a,b\n1,2\n", markItDown.convert(csv, options().extensionHint(".txt").build()));
        assertEquals("a,b\n1,2\n", markItDown.convert(csv, options().mimeTypeHint("text/plain").build()));
        // In Latin-1 the é is one byte, which the charset hint tells the CLI how to decode.
        Path latin1 = Files.write(dir.resolve("l.txt"), "café".getBytes(StandardCharsets.ISO_8859_1));
        assertEquals("café", markItDown.convert(latin1, options().charsetHint("ISO-8859-1").build()));
        Path image = write("i.html", "<img src=\"data:image/png;base64,iVBORw0KGgo=\" alt=\"i\">");
        // By default the data URI is shortened to its prefix; keepDataUris keeps the full base64
        // payload.
        assertEquals("![i](data:image/png;base64...)", markItDown.convert(image));
        assertEquals("![i](data:image/png;base64,iVBORw0KGgo=)",
                markItDown.convert(image, options().keepDataUris(true).build()));
    }

    @Test
    void convertsBytesAndStreamsThroughStandardInput() {
        byte[] html = "<p>hi</p>".getBytes(StandardCharsets.UTF_8);
        ConversionOptions asHtml = options().extensionHint(".html").build();
        // Bytes and streams go through standard input, which carries no file name, so the
        // extension hint is what marks them as HTML.
        assertEquals("hi", markItDown.convert(html, asHtml));
        assertEquals("hi", markItDown.convert(new ByteArrayInputStream(html), asHtml));
    }

    @Test
    void convertsToFile() throws IOException {
        Path output = dir.resolve("out.md");
        markItDown.convertToFile(write("a.html", "<h1>Title</h1>"), output, ConversionOptions.defaults());
        // The written file holds the same text convert() returns, without a trailing line break.
        assertEquals("# Title", Files.readString(output));
    }

    @Test
    void reportsVersionAndAvailability() {
        assertTrue(markItDown.version().startsWith("markitdown "), markItDown.version());
        assertTrue(markItDown.isAvailable());
        assertFalse(missingCli.isAvailable());
    }

    @Test
    void listsAndUsesPlugins() throws IOException {
        // Without usePlugins the RTF passes through as plain text; with it the listed plugin
        // extracts the words.
        assertTrue(markItDown.listPlugins().contains("sample_plugin"));
        Path rtf = write("a.rtf", "{\\rtf1\\ansi Hello RTF}");
        assertEquals("{\\rtf1\\ansi Hello RTF}", markItDown.convert(rtf));
        assertEquals("Hello RTF", markItDown.convert(rtf, options().usePlugins(true).build()));
        // usePlugins on the builder has the same effect as in per-call options.
        assertEquals("Hello RTF", MarkItDown.builder().usePlugins(true).build().convert(rtf));
    }

    @Test
    void appliesBuilderSettings() throws IOException {
        Path html = write("a.html", "<p>Привет</p>");
        // A 1 ms bound expires before any output, and the message names the timeout.
        MarkItDownException e = assertThrows(MarkItDownException.class,
                () -> MarkItDown.builder().timeout(Duration.ofMillis(1)).build().convert(html));
        assertTrue(e.getMessage().contains("timed out"), e.getMessage());
        // The CLI reads standard input only after its start-up, which takes longer than this bound.
        MarkItDown quick = MarkItDown.builder().timeout(Duration.ofMillis(100)).build();
        // The 700 ms outer bound shows the 100 ms timeout still fires while the 1 MiB (1 << 20
        // bytes) write to standard input is pending, rather than blocking until the CLI reads it.
        assertTimeout(Duration.ofMillis(700), () -> assertThrows(MarkItDownException.class,
                () -> quick.convert(new byte[1 << 20], ConversionOptions.defaults())));

        // Extra ".." segments stay at the filesystem root, so a path like ../../tmp/j/a.html still
        // reaches /tmp/j/a.html for a CLI started in the root.
        Path relative = Path.of("").toAbsolutePath().relativize(html);
        assertEquals("Привет", MarkItDown.builder().workingDirectory(dir.getRoot()).build().convert(relative));

        MarkItDown ascii = MarkItDown.builder().environment("PYTHONIOENCODING", "ascii").build();
        // Each of the six Cyrillic letters comes back as ?, which shows the environment entry
        // reached the CLI.
        assertEquals("??????", ascii.convert(html));
        // A null value is rejected when it is set, not when a run starts.
        assertThrows(NullPointerException.class, () -> MarkItDown.builder().environment("A", null));
    }

    @Test
    void failsBeforeStartingOnMissingInput() {
        Path missing = dir.resolve("missing.html");
        // missingCli could never start, so this message shows the input file is checked before any
        // launch, for both convert and convertToFile.
        assertTrue(assertThrows(MarkItDownException.class, () -> missingCli.convert(missing))
                .getMessage().startsWith("Input file does not exist"));
        assertTrue(assertThrows(MarkItDownException.class,
                () -> missingCli.convertToFile(missing, dir.resolve("o.md"), ConversionOptions.defaults()))
                .getMessage().startsWith("Input file does not exist"));
    }

    @Test
    void failsWhenTheCliCannotStart() {
        MarkItDownException e = assertThrows(MarkItDownException.class,
                () -> missingCli.convert(new byte[0], ConversionOptions.defaults()));
        // The failure to start carries a hint about installing the CLI with pip.
        assertTrue(e.getMessage().contains("pip install"), e.getMessage());
    }

    @Test
    void carriesExitCodeAndStderrOfAFailedRun() {
        // The 256 byte values 0 to 255 form input the CLI has no converter for; it exits with 1
        // and its stderr is kept on the exception.
        byte[] binary = new byte[256];
        for (int i = 0; i < binary.length; i++) {
            binary[i] = (byte) i;
        }
        MarkItDownException e = assertThrows(MarkItDownException.class,
                () -> markItDown.convert(binary, ConversionOptions.defaults()));
        assertEquals(1, e.getExitCode());
        assertTrue(e.getStderr().contains("UnsupportedFormatException"), e.getStderr());
    }

    @Test
    void failsAndKeepsTheFlagWhenInterrupted() {
        // The flag is set before the call; the run fails, the flag is still set afterwards, and
        // Thread.interrupted() both checks and clears it so later tests are unaffected.
        Thread.currentThread().interrupt();
        assertThrows(MarkItDownException.class, () -> markItDown.version());
        assertTrue(Thread.interrupted());
    }
}
