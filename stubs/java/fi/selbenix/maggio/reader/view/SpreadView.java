// Stand-in for the e-paper reader library's spread view: shows one page bitmap fitted to the view
// and centred, tells its listener where the page lies after each layout, and carries auxiliary
// views (e.g. crosswords) over the page.
package fi.selbenix.maggio.reader.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SpreadView extends ViewGroup {
    public interface PageLayoutListener {
        /** pageRect: where the page image lies in this view, in pixels. */
        void onPageLaidOut(SpreadView view, Rect pageRect);
    }

    private final List<AuxiliaryView> auxiliaryViews = new ArrayList<>();
    private final Rect pageRect = new Rect();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Bitmap page;
    private int pageWidth;
    private int pageHeight;
    private PageLayoutListener pageLayoutListener;

    public SpreadView(Context context) {
        super(context);
        setWillNotDraw(false);
        setBackgroundColor(Color.DKGRAY);
    }

    /** width and height give the page's aspect ratio; the bitmap may be null (not decodable). */
    public void setPage(Bitmap bitmap, int width, int height) {
        page = bitmap;
        pageWidth = width;
        pageHeight = height;
        requestLayout();
        invalidate();
    }

    public void setPageLayoutListener(PageLayoutListener listener) {
        pageLayoutListener = listener;
    }

    public void addAuxiliaryView(AuxiliaryView auxiliaryView) {
        auxiliaryViews.add(auxiliaryView);
        addView(auxiliaryView.getView());
    }

    public void removeAuxiliaryView(View view) {
        AuxiliaryView auxiliaryView = getAuxiliaryView(view);
        if (auxiliaryView != null) {
            auxiliaryViews.remove(auxiliaryView);
            removeView(view);
        }
    }

    public AuxiliaryView getAuxiliaryView(View view) {
        for (AuxiliaryView auxiliaryView : auxiliaryViews) {
            if (auxiliaryView.getView() == view) return auxiliaryView;
        }
        return null;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;
        int h = b - t;
        if (pageWidth > 0 && pageHeight > 0 && w > 0 && h > 0) {
            float scale = Math.min((float) w / pageWidth, (float) h / pageHeight);
            int pw = Math.round(pageWidth * scale);
            int ph = Math.round(pageHeight * scale);
            pageRect.set((w - pw) / 2, (h - ph) / 2, (w - pw) / 2 + pw, (h - ph) / 2 + ph);
        } else {
            pageRect.setEmpty();
        }
        // The owners of the auxiliary views lay them out from here.
        if (pageLayoutListener != null && !pageRect.isEmpty()) {
            pageLayoutListener.onPageLaidOut(this, new Rect(pageRect));
        }
        for (AuxiliaryView auxiliaryView : auxiliaryViews) {
            View view = auxiliaryView.getView();
            view.setPivotX(0);
            view.setPivotY(0);
            view.setScaleX(auxiliaryView.getOriginalScale());
            view.setScaleY(auxiliaryView.getOriginalScale());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (page != null && !pageRect.isEmpty()) {
            canvas.drawBitmap(page, null, pageRect, paint);
        }
    }
}
