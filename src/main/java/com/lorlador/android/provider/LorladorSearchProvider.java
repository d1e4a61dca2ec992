/*
 * Answers content queries on three URI shapes, matched by a static UriMatcher, and passes the
 * search text or rowid to the LorladorDatabase singleton, which builds the cursor. query turns a
 * null result into an empty MatrixCursor so every caller gets a cursor whose rows it can count.
 * getType reports the list, item or suggestion MIME type for the same three shapes. All write
 * operations throw.
 */
package com.lorlador.android.provider;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.lorlador.android.data.LorladorDatabase;

/**
 * Read-only search over the local copy of the user's files (the "everything" table of
 * {@link LorladorDatabase}):
 * <ul>
 * <li>{@link #CONTENT_URI} with the query as the first selection argument lists the matching
 * files;</li>
 * <li>{@link #CONTENT_URI}/rowid returns that one file, the data of a clicked suggestion;</li>
 * <li>search_suggest_query gives the search dialog's suggestions, with the query as the first
 * selection argument (searchSuggestSelection " ?" in res/xml/searchable.xml). A suggestion's
 * intent data is searchSuggestIntentData, {@link #CONTENT_URI}, with "/" and the rowid
 * appended.</li>
 * </ul>
 * Every answer is a cursor, empty when nothing matches.
 */
public class LorladorSearchProvider extends ContentProvider {

    private static final String TAG = LorladorSearchProvider.class.getSimpleName();

    private static final String AUTHORITY = "com.lorlador.android.provider.LorladorSearchProvider";

    /**
     * The list URI and the single-file URI (this base with a numeric rowid appended) are both
     * built from this base, so its path must stay "everything" to match the UriMatcher entries
     * below.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/everything");

    private static final int SEARCH_FILES = 0;

    private static final int GET_FILE = 1;

    private static final int SEARCH_SUGGEST = 2;

    /**
     * Columns the search dialog reads for each suggestion; query forces this projection for
     * suggestion requests whatever projection the caller passed.
     */
    private static final String[] SUGGESTION_COLUMNS = {
            BaseColumns._ID,
            SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_TEXT_2,
            SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID
    };

    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sURIMatcher.addURI(AUTHORITY, "everything", SEARCH_FILES);
        // The # wildcard matches only a numeric segment: "everything/42" is GET_FILE, while
        // "everything/abc" matches nothing and query throws IllegalArgumentException.
        sURIMatcher.addURI(AUTHORITY, "everything/#", GET_FILE);
        sURIMatcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
    }

    @Override
    public boolean onCreate() {
        // The database is opened on the first query rather than at process start.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // The search and suggestion branches read selectionArgs[0], so their callers must pass at
        // least one selection argument.
        LorladorDatabase db = LorladorDatabase.getInstance(getContext());
        Cursor cursor;
        switch (sURIMatcher.match(uri)) {
        case SEARCH_FILES:
            cursor = db.getFileMatches(selectionArgs[0], projection);
            break;
        case GET_FILE:
            cursor = db.getFile(uri.getLastPathSegment(), projection);
            break;
        case SEARCH_SUGGEST:
            // Replacing the projection here also gives the empty fallback cursor below the
            // suggestion columns.
            projection = SUGGESTION_COLUMNS;
            cursor = db.getFileMatches(selectionArgs[0], projection);
            break;
        default:
            throw new IllegalArgumentException("Unknown Uri: " + uri);
        }
        // The database answers null for no match; callers count the rows instead.
        if (cursor == null) {
            // With a null projection the empty cursor still needs one column, so it gets only _ID;
            // for suggestions it has SUGGESTION_COLUMNS because projection was replaced above.
            cursor = new MatrixCursor(projection != null ? projection : new String[] {BaseColumns._ID});
        }
        return cursor;
    }

    /**
     * The MIME type follows the match: the list URI gets a dir type, the rowid URI an item type
     * and suggestions the search manager's type; any other URI throws, as it does in query.
     */
    @Override
    public String getType(Uri uri) {
        switch (sURIMatcher.match(uri)) {
        case SEARCH_FILES:
            return "vnd.android.cursor.dir/vnd.lorlador.everything";
        case GET_FILE:
            return "vnd.android.cursor.item/vnd.lorlador.everything";
        case SEARCH_SUGGEST:
            return SearchManager.SUGGEST_MIME_TYPE;
        default:
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
