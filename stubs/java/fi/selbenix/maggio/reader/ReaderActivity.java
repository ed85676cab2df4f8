// Stand-in for the e-paper reader library's reading activity: shows an unpacked issue's pages one
// at a time (title, page image, page number, previous/next buttons), starts at and keeps the page
// index in the legacy preferences ("lastPageIndex.<issue id>", 0-based), reports to the issue's
// ReaderAnalyticsListener and, when Maggio has crosswords enabled, puts a page's crosswords on it
// through PageViewPuzzlesManager. Crossword state is kept under <issue folder>/crosswords-state/<page>/.
package fi.selbenix.maggio.reader;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import fi.selbenix.common.Log;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.maggio.reader.analytics.ReaderAnalyticsListener;
import fi.selbenix.maggio.reader.cache.ImageCache;
import fi.selbenix.maggio.reader.crosswords.CrosswordsBoxModel;
import fi.selbenix.maggio.reader.crosswords.CrosswordsModel;
import fi.selbenix.maggio.reader.crosswords.CrosswordsPageModel;
import fi.selbenix.maggio.reader.crosswords.PageViewPuzzlesManager;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.util.ExtendedFormatsBitmapUtils;
import fi.selbenix.maggio.reader.view.SpreadView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

public class ReaderActivity extends Activity implements SpreadView.PageLayoutListener {
    private String issueId;
    private File issueDir;
    private IssueContent content;
    private int pageIndex = -1;
    private SharedPreferences prefs;
    private final ImageCache imageCache = new ImageCache(32 * 1024 * 1024);
    private SpreadView spreadView;
    private TextView pageLabel;
    private Button previousButton;
    private Button nextButton;
    private PageViewPuzzlesManager puzzlesManager;
    private boolean puzzlesAppeared;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        issueId = getIntent().getStringExtra(LibraryIssue.EXTRA_ISSUE_ID);
        String dir = getIntent().getStringExtra(LibraryIssue.EXTRA_ISSUE_DIR);
        try {
            issueDir = new File(dir);
            content = IssueContent.read(issueDir);
        } catch (Exception e) {
            Log.error("Could not open issue " + issueId + " in " + dir, e);
            finish();
            return;
        }
        prefs = AndroidVersionUtils.legacyPreferences(this);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.BLACK);
        TextView title = new TextView(this);
        title.setText(content.title);
        title.setTextColor(Color.WHITE);
        title.setPadding(16, 16, 16, 16);
        root.addView(title);
        spreadView = new SpreadView(this);
        spreadView.setPageLayoutListener(this);
        root.addView(spreadView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        previousButton = new Button(this);
        previousButton.setText("Previous");
        previousButton.setOnClickListener(v -> showPage(pageIndex - 1));
        pageLabel = new TextView(this);
        pageLabel.setTextColor(Color.WHITE);
        pageLabel.setGravity(Gravity.CENTER);
        nextButton = new Button(this);
        nextButton.setText("Next");
        nextButton.setOnClickListener(v -> showPage(pageIndex + 1));
        bar.addView(previousButton);
        bar.addView(pageLabel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        bar.addView(nextButton);
        root.addView(bar);
        setContentView(root);

        ReaderAnalyticsListener listener = Maggio.readerAnalyticsListener(issueId);
        if (listener != null) listener.readingActivityCreated(issueId);
        showPage(prefs.getInt("lastPageIndex." + issueId, 0));
    }

    /** Shows page index (0-based, clamped to the issue's pages). */
    private void showPage(int index) {
        int count = content.pages.size();
        if (count == 0) return;
        index = Math.max(0, Math.min(count - 1, index));
        if (index == pageIndex) return;
        pageIndex = index;
        prefs.edit().putInt("lastPageIndex." + issueId, index).apply();

        if (puzzlesManager != null) {
            puzzlesManager.invalidate();
            puzzlesManager = null;
        }
        IssueContent.Page page = content.pages.get(index);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Bitmap bitmap = ExtendedFormatsBitmapUtils.decodeSampledBitmapFromFile(
                page.image.getPath(), metrics.widthPixels, metrics.heightPixels, imageCache, null);
        if (bitmap == null) Log.warn("Could not decode page image " + page.image);
        spreadView.setPage(bitmap, page.width, page.height);
        pageLabel.setText((index + 1) + " / " + count);
        previousButton.setEnabled(index > 0);
        nextButton.setEnabled(index < count - 1);

        if (Maggio.crosswordsEnabled() && page.crosswords != null) {
            try {
                CrosswordsPageModel model = readCrosswords(page.crosswords);
                String storagePath = new File(issueDir, "crosswords-state/" + (index + 1)).getPath();
                puzzlesManager = new PageViewPuzzlesManager(spreadView, model, metrics.density, storagePath, () -> {
                    Log.debug("User started filling a crossword in issue " + issueId);
                    return Unit.INSTANCE;
                });
                puzzlesAppeared = false;
            } catch (Exception e) {
                Log.error("Could not read crosswords " + page.crosswords, e);
            }
        }

        ReaderAnalyticsListener listener = Maggio.readerAnalyticsListener(issueId);
        if (listener != null) listener.pageChanged(issueId, index + 1, count);
    }

    @Override
    public void onPageLaidOut(SpreadView view, Rect pageRect) {
        if (puzzlesManager == null) return;
        IssueContent.Page page = content.pages.get(pageIndex);
        puzzlesManager.updateLayout(new Size(page.width, page.height), pageRect.top, pageRect.left,
                pageRect.width(), pageRect.height());
        if (!puzzlesAppeared) {
            puzzlesAppeared = true;
            puzzlesManager.puzzlesDidAppear();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (puzzlesManager != null) puzzlesManager.invalidate();
        if (content != null) {
            ReaderAnalyticsListener listener = Maggio.readerAnalyticsListener(issueId);
            if (listener != null) listener.readingActivityDestroyed(issueId);
        }
    }

    /**
     * {"crosswords": [{"id", "x", "y", "boxSize", "rows": ["..#", ...]}]}: each '.' of a row is a
     * box; boxes are numbered row by row and linked to the boxes beside them.
     */
    static CrosswordsPageModel readCrosswords(File file) throws Exception {
        JSONArray crosswordsJson = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                .getJSONArray("crosswords");
        List<CrosswordsModel> crosswords = new ArrayList<>();
        for (int c = 0; c < crosswordsJson.length(); c++) {
            JSONObject json = crosswordsJson.getJSONObject(c);
            float x = (float) json.getDouble("x");
            float y = (float) json.getDouble("y");
            float boxSize = (float) json.getDouble("boxSize");
            JSONArray rowsJson = json.getJSONArray("rows");
            String[] rows = new String[rowsJson.length()];
            int[][] index = new int[rows.length][];
            int count = 0;
            for (int r = 0; r < rows.length; r++) {
                rows[r] = rowsJson.getString(r);
                index[r] = new int[rows[r].length()];
                for (int col = 0; col < rows[r].length(); col++) {
                    index[r][col] = rows[r].charAt(col) == '.' ? count++ : -1;
                }
            }
            List<CrosswordsBoxModel> boxes = new ArrayList<>();
            for (int r = 0; r < rows.length; r++) {
                for (int col = 0; col < rows[r].length(); col++) {
                    if (index[r][col] < 0) continue;
                    boxes.add(new CrosswordsBoxModel("r" + r + "c" + col, x + col * boxSize, y + r * boxSize,
                            boxSize, boxSize, at(index, r, col + 1), at(index, r, col - 1),
                            at(index, r + 1, col), at(index, r - 1, col)));
                }
            }
            crosswords.add(new CrosswordsModel(json.getString("id"), boxes));
        }
        return new CrosswordsPageModel(crosswords);
    }

    private static Integer at(int[][] index, int r, int col) {
        if (r < 0 || r >= index.length || col < 0 || col >= index[r].length || index[r][col] < 0) return null;
        return index[r][col];
    }
}
