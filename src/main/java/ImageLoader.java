/**
 * Resource look-ups for the menu: how large a resource of the jar is.
 */
public final class ImageLoader {
    /**
     * One shared instance; sizeOf reads the whole resource to count its bytes.
     */
    static ImageLoader resources = new ImageLoader();

    /** Bytes of the resource /name, 0 when the jar has none. */
    final int sizeOf(String name) {
        byte[] data = AssetLoader.readResource(name);
        return data == null ? 0 : data.length;
    }
}
