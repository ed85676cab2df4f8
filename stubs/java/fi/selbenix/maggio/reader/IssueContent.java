// Part of the stand-in for the e-paper reader library: the contents of an unpacked issue, read from
// its "issue.json" (see LibraryIssue for the format).
package fi.selbenix.maggio.reader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class IssueContent {
    public static final String FILE_NAME = "issue.json";

    public static final class Page {
        public final File image;
        public final int width;
        public final int height;
        /** null when the page has no crosswords. */
        public final File crosswords;

        Page(File image, int width, int height, File crosswords) {
            this.image = image;
            this.width = width;
            this.height = height;
            this.crosswords = crosswords;
        }
    }

    public final String title;
    public final List<Page> pages;

    private IssueContent(String title, List<Page> pages) {
        this.title = title;
        this.pages = pages;
    }

    /** Throws FileNotFoundException when issue.json or a page image is missing. */
    public static IssueContent read(File issueDir) throws IOException, JSONException {
        File file = new File(issueDir, FILE_NAME);
        if (!file.isFile()) throw new FileNotFoundException(file.getPath());
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        JSONArray pagesJson = json.getJSONArray("pages");
        List<Page> pages = new ArrayList<>();
        for (int i = 0; i < pagesJson.length(); i++) {
            JSONObject p = pagesJson.getJSONObject(i);
            File image = new File(issueDir, p.getString("image"));
            if (!image.isFile()) throw new FileNotFoundException(image.getPath());
            String crosswords = p.optString("crosswords", "");
            pages.add(new Page(image, p.getInt("width"), p.getInt("height"),
                    crosswords.isEmpty() ? null : new File(issueDir, crosswords)));
        }
        return new IssueContent(json.optString("title", ""), Collections.unmodifiableList(pages));
    }
}
