// Stand-in for the e-paper reader library's bookmarks gateway type (the app only hands one on,
// through MaggioPrivateApi; the reader stand-in keeps no bookmarks).
package fi.selbenix.maggio.reader.bookmarks;

public interface BookmarksGateway {
}
