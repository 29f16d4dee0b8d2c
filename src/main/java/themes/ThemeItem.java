package themes;

/** A bundled theme: its name, its thumbnail's asset path and its zip's path. */
public class ThemeItem {
    public final String name;
    public final String assetPath;
    public final String sourcePath;

    public ThemeItem(String name, String assetPath, String sourcePath) {
        this.name = name;
        this.assetPath = assetPath;
        this.sourcePath = sourcePath;
    }
}
