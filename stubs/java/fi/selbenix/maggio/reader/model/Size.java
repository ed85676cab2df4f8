// Stand-in for the e-paper reader library's page size: width and height in page units.
package fi.selbenix.maggio.reader.model;

public class Size {
    private final float width;
    private final float height;

    public Size(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
