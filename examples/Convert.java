import io.github.telnovik.markitdown.MarkItDown;
import java.nio.file.Path;

/** Converts the file named on the command line and prints its Markdown. */
public class Convert {
    public static void main(String[] args) {
        System.out.println(MarkItDown.create().convert(Path.of(args[0])));
    }
}
