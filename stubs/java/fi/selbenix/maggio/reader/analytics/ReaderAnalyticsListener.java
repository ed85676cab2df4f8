// Stand-in for the e-paper reader library's reading-analytics listener: the reader stand-in's
// reading activity reports to it. issueId is the issue's id as given to Maggio.createLibraryIssue
// (the lower-case UUID string); pageNumber is 1-based.
package fi.selbenix.maggio.reader.analytics;

public interface ReaderAnalyticsListener {
    void readingActivityCreated(String issueId);

    void pageChanged(String issueId, int pageNumber, int pageCount);

    void readingActivityDestroyed(String issueId);
}
