/*
 * Checks ConversionOptions rules: build() rejects both Azure backends set together, and
 * toArguments() emits the analyzer and file-type flags only when Content Understanding is the
 * chosen backend.
 */
package io.github.telnovik.markitdown;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import org.junit.jupiter.api.Test;

class ConversionOptionsTest {

    @Test
    void rejectsBothAzureBackends() {
        ConversionOptions.Builder both = ConversionOptions.builder()
                .documentIntelligence("http://di").contentUnderstanding("http://cu");
        assertThrows(IllegalArgumentException.class, both::build);
    }

    @Test
    void emitsAnalyzerAndFileTypesOnlyForContentUnderstanding() {
        ConversionOptions.Builder builder = ConversionOptions.builder()
                .contentUnderstandingAnalyzer("my-analyzer").contentUnderstandingFileTypes("pdf", "docx");
        assertEquals(List.of(), builder.build().toArguments());
        // The same builder is reused, so its analyzer and file types are still set, yet Document
        // Intelligence emits only its own flags.
        assertEquals(List.of("-d", "-e", "http://di"), builder.documentIntelligence("http://di").build().toArguments());
        // Setting documentIntelligence back to null clears it, or build() would reject both
        // backends; the file types are joined with commas.
        assertEquals(List.of("--use-cu", "--cu-endpoint", "http://cu", "--cu-analyzer", "my-analyzer",
                        "--cu-file-types", "pdf,docx"),
                builder.documentIntelligence(null).contentUnderstanding("http://cu").build().toArguments());
    }
}
