package io.github.telnovik.markitdown;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Per-invocation options forwarded to the {@code markitdown} CLI.
 *
 * <p>Instances are built via {@link #builder()} and are safe to share across
 * conversions.
 */
public final class ConversionOptions {

    /**
     * Built once from an empty builder: every hint null, both flags off, no endpoints, so it adds
     * no arguments.
     */
    private static final ConversionOptions DEFAULTS = builder().build();

    private final String extensionHint;
    private final String mimeTypeHint;
    private final String charsetHint;
    private final boolean usePlugins;
    private final boolean keepDataUris;
    private final String docIntelEndpoint;
    private final String contentUnderstandingEndpoint;
    private final String contentUnderstandingAnalyzerId;
    private final List<String> contentUnderstandingFileTypes;

    private ConversionOptions(Builder b) {
        this.extensionHint = b.extensionHint;
        this.mimeTypeHint = b.mimeTypeHint;
        this.charsetHint = b.charsetHint;
        this.usePlugins = b.usePlugins;
        this.keepDataUris = b.keepDataUris;
        this.docIntelEndpoint = b.docIntelEndpoint;
        this.contentUnderstandingEndpoint = b.contentUnderstandingEndpoint;
        this.contentUnderstandingAnalyzerId = b.contentUnderstandingAnalyzerId;
        // The file-type list is copied into an unmodifiable list, so later builder calls or
        // changes to the caller's array cannot alter a built instance.
        this.contentUnderstandingFileTypes = Collections.unmodifiableList(new ArrayList<>(b.contentUnderstandingFileTypes));
        // Both endpoints set at once fails here at build time rather than producing a command line
        // carrying both backends. The analyzer ID and file types are not checked, since they are
        // simply dropped when no Content Understanding endpoint is set.
        if (this.docIntelEndpoint != null && this.contentUnderstandingEndpoint != null) {
            throw new IllegalArgumentException(
                    "Document Intelligence and Content Understanding are mutually exclusive; set at most one.");
        }
    }

    /** Returns options that rely on MarkItDown's defaults. */
    public static ConversionOptions defaults() {
        return DEFAULTS;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Translates these options into CLI arguments for a single invocation. */
    List<String> toArguments() {
        // Each value follows its own flag as a separate list element, so values containing spaces
        // need no quoting. An empty list means the CLI runs with its own defaults.
        List<String> args = new ArrayList<>();
        if (extensionHint != null) {
            args.add("-x");
            args.add(extensionHint);
        }
        if (mimeTypeHint != null) {
            args.add("-m");
            args.add(mimeTypeHint);
        }
        if (charsetHint != null) {
            args.add("-c");
            args.add(charsetHint);
        }
        if (usePlugins) {
            args.add("-p");
        }
        if (keepDataUris) {
            args.add("--keep-data-uris");
        }
        if (docIntelEndpoint != null) {
            // Document Intelligence needs both the enable flag and the endpoint; the endpoint is
            // never sent alone.
            args.add("-d");
            args.add("-e");
            args.add(docIntelEndpoint);
        }
        if (contentUnderstandingEndpoint != null) {
            args.add("--use-cu");
            args.add("--cu-endpoint");
            args.add(contentUnderstandingEndpoint);
            // Analyzer and file-type arguments are only emitted inside the Content Understanding
            // branch.
            if (contentUnderstandingAnalyzerId != null) {
                args.add("--cu-analyzer");
                args.add(contentUnderstandingAnalyzerId);
            }
            // An empty filter emits nothing. Types are joined with commas, e.g. "pdf" and "docx"
            // become "pdf,docx"; no escaping is done for commas inside a type.
            if (!contentUnderstandingFileTypes.isEmpty()) {
                args.add("--cu-file-types");
                args.add(String.join(",", contentUnderstandingFileTypes));
            }
        }
        return args;
    }

    public static final class Builder {
        private String extensionHint;
        private String mimeTypeHint;
        private String charsetHint;
        private boolean usePlugins;
        private boolean keepDataUris;
        private String docIntelEndpoint;
        private String contentUnderstandingEndpoint;
        private String contentUnderstandingAnalyzerId;
        private List<String> contentUnderstandingFileTypes = new ArrayList<>();

        private Builder() {
        }

        /** File extension hint for stream inputs (e.g. {@code ".pdf"}). */
        public Builder extensionHint(String extension) {
            this.extensionHint = extension;
            return this;
        }

        /** MIME type hint for stream inputs (e.g. {@code "application/pdf"}). */
        public Builder mimeTypeHint(String mimeType) {
            this.mimeTypeHint = mimeType;
            return this;
        }

        /** Charset hint (e.g. {@code "UTF-8"}). */
        public Builder charsetHint(String charset) {
            this.charsetHint = charset;
            return this;
        }

        /** Enables third-party plugins during conversion. Default: off. */
        public Builder usePlugins(boolean usePlugins) {
            this.usePlugins = usePlugins;
            return this;
        }

        /** Keeps {@code data:} URIs intact in the output. */
        public Builder keepDataUris(boolean keepDataUris) {
            this.keepDataUris = keepDataUris;
            return this;
        }

        /**
         * Uses Azure Document Intelligence for conversion.
         *
         * @param endpoint the Document Intelligence endpoint URL
         */
        public Builder documentIntelligence(String endpoint) {
            this.docIntelEndpoint = endpoint;
            return this;
        }

        /**
         * Uses Azure Content Understanding for document conversion.
         * Mutually exclusive with {@link #documentIntelligence(String)}.
         *
         * @param endpoint the Content Understanding endpoint URL
         */
        public Builder contentUnderstanding(String endpoint) {
            this.contentUnderstandingEndpoint = endpoint;
            return this;
        }

        /** Optional CU custom analyzer ID (requires {@link #contentUnderstanding(String)}). */
        public Builder contentUnderstandingAnalyzer(String analyzerId) {
            this.contentUnderstandingAnalyzerId = analyzerId;
            return this;
        }

        /** Optional CU file-type filter, passed as comma-separated extensions. */
        public Builder contentUnderstandingFileTypes(String... fileTypes) {
            // Replaces any earlier filter rather than appending. Calling with no arguments clears
            // it.
            this.contentUnderstandingFileTypes = new ArrayList<>(Arrays.asList(fileTypes));
            return this;
        }

        /**
         * A builder may be reused; each build snapshots the file-type list at that moment.
         */
        public ConversionOptions build() {
            return new ConversionOptions(this);
        }
    }
}
