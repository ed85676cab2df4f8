// Stand-in for the e-paper reader library's auxiliary view: a view laid over a page by its owner,
// which the SpreadView scales by originalScale around its top left corner.
package fi.selbenix.maggio.reader.view;

import android.view.View;

public class AuxiliaryView {
    private final View view;
    private float originalScale = 1f;
    private int originalX;
    private int originalY;

    public AuxiliaryView(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }

    public float getOriginalScale() {
        return originalScale;
    }

    public void setOriginalScale(float originalScale) {
        this.originalScale = originalScale;
    }

    public void setOriginalPosition(int x, int y) {
        originalX = x;
        originalY = y;
    }

    public int getOriginalX() {
        return originalX;
    }

    public int getOriginalY() {
        return originalY;
    }
}
