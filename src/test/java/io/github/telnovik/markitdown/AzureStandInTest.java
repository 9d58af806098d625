/*
 * Runs both Azure backends through the CLI against a Python script started before each test, which
 * prints its port first and then a line for each request it receives. Each test builds an endpoint
 * URL from that port, converts a file with ConversionOptions aimed at it, then drains the script's
 * output to check which request paths the CLI called. Every run gets AZURE_API_KEY in the CLI's
 * environment.
 */
package io.github.telnovik.markitdown;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the Azure backends through the CLI against stubs/azure_stand_in.py. */
class AzureStandInTest {

    @TempDir
    Path dir;

    private Process standIn;
    private BufferedReader standInOutput;
    private String endpoint;

    private final MarkItDown markItDown = MarkItDown.builder().environment("AZURE_API_KEY", "test-key").build();

    @BeforeEach
    void startStandIn() throws IOException {
        // Standard error is merged into standard output, so the port line, the request lines and
        // any script errors all arrive through the one reader.
        standIn = new ProcessBuilder("python3", "stubs/azure_stand_in.py").redirectErrorStream(true).start();
        standInOutput = new BufferedReader(new InputStreamReader(standIn.getInputStream(), StandardCharsets.UTF_8));
        endpoint = "http://127.0.0.1:" + standInOutput.readLine().substring("port ".length()) + "/";
    }

    @AfterEach
    void stopStandIn() {
        standIn.destroy();
    }

    /** Returns the request lines the stand-in has printed so far; each is printed before it answers. */
    private String requests() throws IOException {
        StringBuilder lines = new StringBuilder();
        // ready() reports only input that is already buffered, so this collects lines printed so
        // far and never waits for more.
        while (standInOutput.ready()) {
            lines.append(standInOutput.readLine()).append('\n');
        }
        return lines.toString();
    }

    @Test
    void convertsWithDocumentIntelligence() throws IOException {
        Path pdf = Files.writeString(dir.resolve("a.pdf"), "Hello from a PDF");
        assertEquals("Hello from a PDF",
                markItDown.convert(pdf, ConversionOptions.builder().documentIntelligence(endpoint).build()));
        assertTrue(requests().contains("/documentModels/prebuilt-layout:analyze"));
    }

    @Test
    void convertsListedTypesWithContentUnderstanding() throws IOException {
        ConversionOptions options = ConversionOptions.builder().contentUnderstanding(endpoint)
                .contentUnderstandingAnalyzer("my-analyzer").contentUnderstandingFileTypes("pdf", "docx").build();
        String markdown = markItDown.convert(Files.writeString(dir.resolve("a.pdf"), "Hello from a PDF"), options);
        // The Content Understanding result has lines before the text, so only its ending is
        // checked.
        assertTrue(markdown.endsWith("\nHello from a PDF"), markdown);
        // HTML is not among the listed file types, so this conversion must not send an
        // analyzeBinary request.
        assertEquals("# Title", markItDown.convert(Files.writeString(dir.resolve("a.html"), "<h1>Title</h1>"), options));
        String requests = requests();
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of occurrences; exactly one means only the PDF went to the analyzer.
        assertEquals(1, requests.split(":analyzeBinary", -1).length - 1, requests);
        assertTrue(requests.contains("/analyzers/my-analyzer:analyzeBinary"), requests);
    }
}
