/*
 * Keeps the app's local SQLite cache of server files, albums, favorites, recents, upload queue and
 * per-account settings behind one lazily created instance. DatabaseHelper builds the schema and
 * its triggers on first open and upgrades older files step by step, and every method then works on
 * one static writable handle. Refresh code bulk-inserts rows stamped with a refresh time and then
 * deletes rows of the same scope that carry an older stamp, which is how stale entries leave the
 * cache. Favorite state is kept in step by triggers: inserting or deleting a favorites row flags
 * or clears matching content and file_structure rows, queues local copies in pending_delete and
 * prunes recents, while each insert into recents keeps at most ten rows per category. Queueing a
 * manual upload writes a pending_upload row plus a placeholder file_structure row that refresh
 * deletions leave alone.
 */
package com.lorlador.android.data;

import android.annotation.TargetApi;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.provider.BaseColumns;
import android.text.format.DateUtils;
import android.util.Log;

import com.lorlador.android.api.datamodels.Album;
import com.lorlador.android.api.datamodels.Favorite;
import com.lorlador.android.api.datamodels.FileMetaData;
import com.lorlador.android.api.datamodels.FileStructure;
import com.lorlador.android.api.datamodels.Highlight;
import com.lorlador.android.datamodels.FileToUpload;
import com.lorlador.android.exceptions.DatabaseMigrationException;
import com.lorlador.android.utils.DatabaseModificationUtil;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.utils.NotificationUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A process-wide singleton reached through getInstance; the database handle, helper and
 * undeletable list are static, so every caller shares the same connection and state.
 */
public class LorladorDatabase {

    /**
     * Declares a per-item insertOrUpdate callback taking one FileMetaData and a separate
     * insertOrUpdateComplete call with no arguments.
     */
    public interface LorladorDatabaseDataHelper {
        void insertOrUpdate(FileMetaData item);

        void insertOrUpdateComplete();
    }

    public static final String DATABASE_NAME = "lorlador.db";

    /**
     * onUpgrade compares the stored version against 55 through 60 one step at a time, so raising
     * this number needs a matching new step there, or an existing install will open with the old
     * schema.
     */
    public static final int DATABASE_VERSION = 60;

    public static final String TABLE_CONTENT = "content";

    public static final String TABLE_EVERYTHING = "everything";

    public static final String TABLE_FAVORITES = "favorites";

    public static final String TABLE_RECENTS = "recents";

    public static final String TABLE_HIGHLIGHTS = "highlights";

    public static final String TABLE_FILE_STRUCTURE = "file_structure";

    public static final String TABLE_PENDING_UPLOAD = "pending_upload";

    public static final String TABLE_PENDING_DELETE = "pending_delete";

    public static final String TABLE_RECENTLY_ADDED = "recently_added_files";

    public static final String TABLE_USER_SETTINGS = "user_settings";

    public static final String TABLE_PHOTO_ALBUMS = "photo_albums";

    public static final String TABLE_MUSIC_ALBUMS = "music_albums";

    private static final String TAG = LorladorDatabase.class.getSimpleName();

    /**
     * The FTS table has no unique column and no rowid is bound here, so OR REPLACE never finds a
     * conflict and each execution adds a row; the two suggest columns receive the file name and
     * mime so search suggestions can show them directly.
     */
    private static final String SQL_INSERT_INTO_EVERYTHING = "INSERT OR REPLACE INTO everything (name, "
            + "mime, path, id, size, album, suggest_text_1, suggest_text_2) " + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Fifteen parameters; the thirteenth is the path again, used only by the favorites count
     * subquery. That count is then overwritten by the AFTER INSERT trigger on content, which sets
     * favorite to 1 or NULL by name, mime and size.
     */
    private static final String SQL_INSERT_INTO_CONTENT = "INSERT OR REPLACE INTO content (album, parent_path, artist, "
            + "name, manifest_name, mime, mtime, "
            + "path, type, id, size, file_type, favorite, mirrored, last_refresh_time) VALUES "
            + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, (SELECT COUNT(*)  FROM favorites "
            + "WHERE path = ?), ?, ?)";

    /**
     * Twelve parameters in the listed order; a conflict on the UNIQUE path replaces the earlier
     * row, so a file keeps a single entry whose last_refresh_time is the latest refresh that saw
     * it.
     */
    private static final String SQL_INSERT_INTO_RECENTLY_ADDED = "INSERT OR REPLACE INTO recently_added_files(album, "
            + "artist, "
            + "name, manifest_name, mime, path, type, id, size, file_type, category, last_refresh_time) VALUES "
            + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * The favorite subquery reads the existing row before REPLACE deletes it, so a re-inserted
     * album keeps its favorite flag; an album seen for the first time gets NULL.
     */
    private static final String SQL_INSERT_INTO_MUSIC_ALBUM = "INSERT OR REPLACE INTO music_albums (name, path, count, "
            + "artist, mime, id, size, favorite, mirrored, last_refresh_time) "
            + "VALUES (?, ?, ?, ?, ?, ?, ?, (SELECT favorite FROM music_albums WHERE path = ?), "
            + "?, ?)";

    /**
     * Same favorite carry-over as the music album insert, plus an eleventh parameter for mtime,
     * which getPhotoAlbums uses as its primary sort key.
     */
    private static final String SQL_INSERT_INTO_PHOTO_ALBUM = "INSERT OR REPLACE INTO photo_albums (name, path, count, "
            + "artist, mime, id, size, favorite, mirrored, last_refresh_time, mtime) "
            + "VALUES (?, ?, ?, ?, ?, ?, ?, (SELECT favorite FROM photo_albums WHERE path = ?), "
            + "?, ?, ?)";

    /**
     * Seventeen parameters; the thirteenth is a path for the favorites count subquery. The AFTER
     * INSERT trigger on file_structure then recomputes favorite by name, mime and size, so the
     * bound count does not decide the final value.
     */
    private static final String SQL_INSERT_INTO_FILE_STRUCTURE = "INSERT OR REPLACE INTO file_structure (album, "
            + "artist, "
            + "name, manifest_name, "
            + "mime, path, type, id, parent_path, "
            + "sync_type, origin_device, size, favorite, mirrored, last_refresh_time, is_uploaded, pending_local) VALUES "
            + "(?, ?, ?, ?, ?, "
            + "?, ?, ?, ?, ?, ?, ?, (SELECT COUNT(*) FROM favorites WHERE path = ?), ?, ?, ?, ?)";

    /**
     * A conflict on (path, category) replaces the older row, so reopening a file moves it to a new
     * _id with a fresh access_time instead of adding a duplicate entry.
     */
    private static final String SQL_INSERT_INTO_RECENTS = "INSERT OR REPLACE INTO recents (album, artist, "
            + "name, manifest_name, mime, access_time, "
            + "path, type, id, size, file_type, last_known_position, category)"
            + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * OR IGNORE together with the UNIQUE path means favoriting an already stored path changes
     * nothing, and because no row is inserted, the favorites insert trigger does not fire again
     * for it.
     */
    private static final String SQL_INSERT_INTO_FAVORITES = "INSERT OR IGNORE INTO favorites (album, parent_path, artist, "
            + "name, mime, path, id, " + "size, file_type) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * The statement-level OR REPLACE takes precedence over the table's ON CONFLICT IGNORE, so
     * re-queuing the same name, local path, destination and account resets that row to not
     * uploaded; rows with a NULL destination never conflict because NULLs are distinct in a UNIQUE
     * constraint.
     */
    private static final String SQL_INSERT_INTO_PENDING_UPLAOD = "INSERT OR REPLACE INTO pending_upload (name, local_path,"
            + "destination_path, uploaded, account, auto_upload, timeuploaded, absolute_parent_path) "
            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Setting keys are stored verbatim in user_settings.setting_key; changing any of these strings
     * leaves rows written under the old key unread.
     */
    public static final String SETTING_V2_TOUR_SHOWN = "v2_tour_shown";

    public static final String SETTING_ONBOARD_SHOWN = "onboward_shown";

    public static final String SETTING_PRELOAD_PROMO_SHOWN = "preload_promo_shown";

    public static final String SETTING_ENCRYPTION_UPGRADED = "encryption_upgraded";

    public static final String SETTING_PRELOAD = "preload";

    /**
     * Trigger names are used both in the CREATE statements below and in the TRIGGERS drop list, so
     * a rename must keep the two uses identical.
     */
    private static final String TRIGGER_REMOVE_FAVORITES = "remove_favorites";

    private static final String TRIGGER_INSERT_FAVORITES = "insert_favorites";

    private static final String TRIGGER_INSERT_FAVORITE_UPDATE_CONTENT_AND_FILE_STRUCTURE = "insert_favorite_update_content_and_file_structure";

    private static final String TRIGGER_DELETE_FAVORITE_UPDATE_CONTENT_AND_FILE_STRUCTURE = "delete_favorite_update_content_and_file_structure";

    private static final String TRIGGER_DELETE_FAVORITE_INSERT_PENDING_DELETE = "delete_favorite_insert_pending_delete";

    private static final String TRIGGER_DELETE_FAVORITE_UPDATE_PHOTO_ALBUM = "delete_favorite_update_photo_album";

    private static final String TRIGGER_DELETE_FAVORITE_UPDATE_MUSIC_ALBUM = "delete_favorite_update_music_album";

    private static final String TRIGGER_INSERT_CONTENT_QUERY_FAVORITE = "insert_content_query_favorite";

    private static final String TRIGGER_INSERT_FILE_STRUCTURE_QUERY_FAVORITE = "insert_file_structure_query_favorite";

    private static final String TRIGGER_DELETE_FAVORITE_DELETE_RECENT = "delete_favorite_delete_recent";

    private static final String TRIGGER_REMOVE_OLD_PHOTO_FROM_RECENT_IF_MORE_THAN_TEN = "remove_old_photo_from_recent_if_more_than_ten";

    private static final String TRIGGER_REMOVE_OLD_MUSIC_FROM_RECENT_IF_MORE_THAN_TEN = "remove_old_music_from_recent_if_more_than_ten";

    private static final String TRIGGER_REMOVE_OLD_VIDEO_FROM_RECENT_IF_MORE_THAN_TEN = "remove_old_video_from_recent_if_more_than_ten";

    private static final String TRIGGER_REMOVE_OLD_DOCUMENT_FROM_RECENT_IF_MORE_THAN_TEN = "remove_old_document_from_recent_if_more_than_ten";

    private static final String TRIGGER_REMOVE_OLD_FAVORITE_FROM_RECENT_IF_MORE_THAN_TEN = "remove_old_favorite_from_recent_if_more_than_ten";

    /**
     * Each ALTER adds a column that the CREATE statements already contain for fresh installs; it
     * must run only inside its version gate in onUpgrade, because adding an existing column fails.
     */
    private static final String ALTER_CONTENT_TABLE_ADD_ALBUM_PATH = "ALTER TABLE " + TABLE_CONTENT + " ADD COLUMN "
            + ContentColumns.PARENT_PATH + " TEXT";

    private static final String ALTER_CONTENT_TABLE_ADD_LAST_REFRESH_COLUMN = "ALTER TABLE " + TABLE_CONTENT
            + " ADD COLUMN " + ContentColumns.LAST_REFRESH_TIME + " INTEGER";

    private static final String ALTER_CONTENT_TABLE_ADD_MIRRORED_COLUMN = "ALTER TABLE " + TABLE_CONTENT
            + " ADD COLUMN " + ContentColumns.MIRRORED + " TEXT";

    private static final String ALTER_FAVORITE_TABLE_ADD_PARENT_PATH = "ALTER TABLE " + TABLE_FAVORITES
            + " ADD COLUMN " + FavoriteColumns.PARENT_PATH + " TEXT";

    private static final String ALTER_FILE_STRUCTURE_TABLE_ADD_IS_DELETING_COLUMN = "ALTER TABLE " + TABLE_FILE_STRUCTURE
            + " ADD COLUMN " + FileStructureColumns.IS_DELETING + " INTEGER";

    private static final String ALTER_FILE_STRUCTURE_TABLE_ADD_MIRRORED_COLUMN = "ALTER TABLE " + TABLE_FILE_STRUCTURE
            + " ADD COLUMN " + FileStructureColumns.MIRRORED + " TEXT";

    private static final String ALTER_FILE_STRUCUTRE_TABLE_ADD_IS_UPLOADED_COLUMN = "ALTER TABLE " + TABLE_FILE_STRUCTURE
            + " ADD COLUMN " + FileStructureColumns.IS_UPLOADED + " INTEGER";

    private static final String ALTER_FILE_STRUCUTRE_TABLE_ADD_LAST_REFRESH_COLUMN = "ALTER TABLE " + TABLE_FILE_STRUCTURE
            + " ADD COLUMN " + FileStructureColumns.LAST_REFRESH_TIME + " INTEGER";

    private static final String ALTER_FILE_STRUCUTRE_TABLE_ADD_PENDING_LOCAL_COLUMN = "ALTER TABLE " + TABLE_FILE_STRUCTURE
            + " ADD COLUMN " + FileStructureColumns.PENDING_LOCAL + " TEXT";

    private static final String ALTER_MUSIC_ALBUMS_TABLE_ADD_LAST_REFRESH_COLUMN = "ALTER TABLE " + TABLE_MUSIC_ALBUMS
            + " ADD COLUMN " + AlbumColumns.LAST_REFRESH_TIME + " INTEGER";

    private static final String ALTER_MUSIC_ALBUMS_TABLE_ADD_MIRRORED_COLUMN = "ALTER TABLE " + TABLE_MUSIC_ALBUMS
            + " ADD COLUMN " + AlbumColumns.MIRRORED + " TEXT";

    private static final String ALTER_PHOTO_ALBUMS_ADD_MTIME_COLUMN = "ALTER TABLE " + TABLE_PHOTO_ALBUMS
            + " ADD COLUMN " + AlbumColumns.MTIME + " INTEGER";

    private static final String ALTER_PHOTO_ALBUMS_TABLE_ADD_LAST_REFRESH_COLUMN = "ALTER TABLE " + TABLE_PHOTO_ALBUMS
            + " ADD COLUMN " + AlbumColumns.LAST_REFRESH_TIME + " INTEGER";

    private static final String ALTER_PHOTO_ALBUMS_TABLE_ADD_MIRRORED_COLUMN = "ALTER TABLE " + TABLE_PHOTO_ALBUMS
            + " ADD COLUMN " + AlbumColumns.MIRRORED + " TEXT";

    private static final String ALTER_UPLOAD_TABLE_ADD_DESTINATION_PATH_COLUMN = "ALTER TABLE " + TABLE_PENDING_UPLOAD
            + " ADD COLUMN " + PendingUploadColumns.DESTINATION_PATH + " TEXT";

    /**
     * No UNIQUE constraint here; insertOrUpdateHighlight keeps one row per category by querying
     * first and then choosing insert or update.
     */
    private static final String CREATE_TABLE_HIGHLIGHTS = "CREATE TABLE IF NOT EXISTS " + TABLE_HIGHLIGHTS
            + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + HighlightsColumns.CATEGORY
            + " TEXT,"
            + HighlightsColumns.ALBUM
            + " TEXT, "
            + HighlightsColumns.NAME
            + " TEXT, "
            + HighlightsColumns.MANIFEST_NAME
            + " TEXT, "
            + HighlightsColumns.MIME
            + " TEXT, "
            + HighlightsColumns.MTIME
            + " INTEGER, "
            + HighlightsColumns.PATH + " TEXT, " + HighlightsColumns.TYPE + " INTEGER, "
            + HighlightsColumns.SERVER_ID + " TEXT NOT NULL, " + HighlightsColumns.SIZE +

            " TEXT" + ");";

    /**
     * FTS3 table used for name search; there is no IF NOT EXISTS, so it may only run on a database
     * without the table, which is why recreateEverythingVirtualTable drops it first.
     */
    private static final String VIRTUAL_TABLE_EVERYTHING = "CREATE VIRTUAL TABLE " + TABLE_EVERYTHING
            + " USING FTS3 (" + EverythingColumns.NAME
            + " TEXT, " + EverythingColumns.MIME + " TEXT, "
            + EverythingColumns.PATH + " TEXT, " + EverythingColumns.SERVER_ID + " TEXT, "
            + EverythingColumns.SIZE + " TEXT, " + EverythingColumns.ALBUM + " TEXT, "
            + EverythingColumns.SUGGEST_COLUMN_TEXT_1 + " TEXT, " + EverythingColumns.SUGGEST_COLUMN_TEXT_2 + " TEXT" + ");";

    /**
     * UNIQUE(path) with ON CONFLICT REPLACE makes path the logical key: writing a known path
     * deletes the old row and inserts a new one with a new _id.
     */
    private static final String CREATE_TABLE_CONTENT = "CREATE TABLE IF NOT EXISTS " + TABLE_CONTENT + " (_id INTEGER "
            + "PRIMARY KEY AUTOINCREMENT, "
            + ContentColumns.ALBUM
            + " TEXT, "
            + ContentColumns.PARENT_PATH
            + " TEXT, "
            + ContentColumns.ARTIST
            + " TEXT,"
            + ContentColumns.NAME
            + " TEXT, "
            + ContentColumns.MANIFEST_NAME
            + " TEXT, "
            + ContentColumns.MIME
            + " TEXT, "
            + ContentColumns.MTIME
            + " INTEGER, "
            + ContentColumns.PATH
            + " TEXT, "
            + ContentColumns.TYPE
            + " INTEGER, "
            + ContentColumns.SERVER_ID
            + " TEXT NOT NULL, "
            + ContentColumns.SIZE
            + " TEXT, "
            + ContentColumns.FAVORITE
            + " INTEGER, "
            + ContentColumns.MIRRORED
            + " INTEGER, "
            + ContentColumns.FILE_TYPE
            + " INTEGER"
            + ", "
            + ContentColumns.LAST_REFRESH_TIME + " INTEGER" + ", UNIQUE ( " + ContentColumns.PATH + " ) ON CONFLICT " + "REPLACE);";

    /**
     * Photo albums are keyed by path; the mtime column added in version 59 drives the newest-first
     * order of getPhotoAlbums.
     */
    private static final String CREATE_TABLE_PHOTO_ALBUMS = "CREATE TABLE IF NOT EXISTS " + TABLE_PHOTO_ALBUMS + " "
            + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " + AlbumColumns.NAME + " " + "TEXT, "
            + AlbumColumns.PATH + " TEXT, " + AlbumColumns.COUNT + " INTEGER, " + AlbumColumns.ARTIST


            + " TEXT, " + AlbumColumns.MIME + " TEXT, " + AlbumColumns.SERVER_ID + " TEXT, " + AlbumColumns.SIZE + " "


            + "TEXT, " + AlbumColumns.FAVORITE + " INTEGER, " + AlbumColumns.MIRRORED + " INTEGER, " +
            AlbumColumns.LAST_REFRESH_TIME + " INTEGER, " + AlbumColumns.MTIME + " INTEGER, " + "UNIQUE ( " + AlbumColumns.PATH + " ) " +


            "ON CONFLICT REPLACE);";

    /**
     * Music albums share AlbumColumns with photo albums but have no mtime column; they are keyed
     * by path and replaced on conflict.
     */
    private static final String CREATE_TABLE_MUSIC_ALBUMS = "CREATE TABLE IF NOT EXISTS " + TABLE_MUSIC_ALBUMS + " (_id "
            + "INTEGER PRIMARY KEY "
            + "AUTOINCREMENT, "
            + AlbumColumns.NAME
            + " TEXT, "
            + AlbumColumns.PATH
            + " TEXT, "
            + AlbumColumns.COUNT
            + " INTEGER, "
            + AlbumColumns.ARTIST
            + " TEXT, "
            + AlbumColumns.MIME
            + " TEXT, "
            + AlbumColumns.SERVER_ID
            + " TEXT, "
            + AlbumColumns.SIZE
            + " TEXT, "
            + AlbumColumns.FAVORITE
            + " INTEGER, "
            + AlbumColumns.MIRRORED
            + " INTEGER, "
            + AlbumColumns.LAST_REFRESH_TIME
            + " INTEGER, "
            + "UNIQUE ( "
            + AlbumColumns.PATH + " ) ON CONFLICT REPLACE);";

    /**
     * Rows carry the category string that getRecentlyaddedFiles filters on and a file_type that
     * deleteRecentlyAddedFilesAfter filters on, so both must be written for each row.
     */
    private static final String CREATE_TABLE_RECENTLY_ADDED_FILES = "CREATE TABLE IF NOT EXISTS " + TABLE_RECENTLY_ADDED + " "
            + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + RecentlyAddedColumns.ALBUM
            + " TEXT, "
            + RecentlyAddedColumns.ARTIST
            + " TEXT,"
            + RecentlyAddedColumns.NAME
            + " TEXT, "
            + RecentlyAddedColumns.MANIFEST_NAME
            + " TEXT, "
            + RecentlyAddedColumns.MIME
            + " TEXT, "
            + RecentlyAddedColumns.PATH
            + " TEXT, "
            + RecentlyAddedColumns.TYPE
            + " INTEGER, "
            + RecentlyAddedColumns.SERVER_ID
            + " TEXT NOT NULL, "
            + RecentlyAddedColumns.SIZE
            + " TEXT, "
            + RecentlyAddedColumns.FILE_TYPE
            + " INTEGER, "
            + RecentlyAddedColumns.CATEGORY
            + " TEXT, "
            +
            RecentlyAddedColumns.LAST_REFRESH_TIME
            + " INTEGER, "
            +
            "UNIQUE ( "
            +
            RecentlyAddedColumns.PATH
            +
            " ) ON CONFLICT REPLACE"
            +
            ");";

    /**
     * UNIQUE over (path, category) lets one file appear once in each category list;
     * last_known_position defaults to -1 only when an insert leaves the column out entirely.
     */
    private static final String CREATE_TABLE_RECENTS = "CREATE TABLE IF NOT EXISTS " + TABLE_RECENTS + " "
            + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + RecentColumns.ALBUM
            + " TEXT, "
            + RecentColumns.ARTIST
            + " TEXT,"
            + RecentColumns.NAME
            + " TEXT, "
            + RecentColumns.MANIFEST_NAME
            + " TEXT, "
            + RecentColumns.MIME
            + " TEXT, "
            + RecentColumns.ACCESS_TIME
            + " INTEGER, "
            + RecentColumns.PATH
            + " TEXT, "
            + RecentColumns.TYPE
            + " INTEGER, "
            + RecentColumns.SERVER_ID
            + " TEXT NOT NULL, "
            + RecentColumns.SIZE
            + " TEXT, "
            + RecentColumns.FILE_TYPE
            + " INTEGER, "
            + RecentColumns.LAST_KNOWN_POSITION
            + " INTEGER DEFAULT -1, "
            + RecentColumns.CATEGORY
            + " TEXT"
            + ", "
            + "UNIQUE ( "
            + RecentColumns.PATH
            + ", "
            + RecentColumns.CATEGORY
            + " ) ON CONFLICT REPLACE"
            + ");";

    /**
     * ON CONFLICT IGNORE keeps the first favorite stored for a path; downloaded defaults to 0
     * until fileDownloaded sets it with the local path.
     */
    private static final String CREATE_TABLE_FAVORITES = "CREATE TABLE IF NOT EXISTS " + TABLE_FAVORITES + " "
            + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + FavoriteColumns.ALBUM
            + " TEXT, "
            + FavoriteColumns.PARENT_PATH
            + " TEXT, "
            + FavoriteColumns.ARTIST
            + " TEXT,"
            + FavoriteColumns.NAME
            +


            " TEXT, "
            + FavoriteColumns.MIME
            + " TEXT, "
            + FavoriteColumns.PATH
            + " TEXT, "
            + FavoriteColumns.SERVER_ID
            + " TEXT NOT NULL, "
            + FavoriteColumns.SIZE
            + " TEXT, "
            + FavoriteColumns.DOWNLOADED
            + " INTEGER DEFAULT 0, "
            + FavoriteColumns.LOCAL_PATH
            + " TEXT, "
            + FavoriteColumns.FILE_TYPE
            + " INTEGER, "
            + FavoriteColumns.ACCOUNT_EMAIL
            + " TEXT, "
            + "UNIQUE ( "
            + FavoriteColumns.PATH
            +
            " ) ON CONFLICT " +


            "IGNORE" + ");";

    /**
     * Keyed by path with REPLACE on conflict; last_refresh_time of -1 marks the pending-upload
     * placeholders written through queueForUpload.
     */
    private static final String CREATE_TABLE_FILE_STRUCTURE = "CREATE TABLE IF NOT EXISTS " + TABLE_FILE_STRUCTURE
            + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + FileStructureColumns.ALBUM
            + " TEXT, "
            + FileStructureColumns.ARTIST
            + " TEXT,"
            + FileStructureColumns.NAME
            + " TEXT, "
            + FileStructureColumns.MANIFEST_NAME
            + " TEXT, "
            + FileStructureColumns.MIME
            + " TEXT, "
            + FileStructureColumns.PATH
            + " TEXT, "
            + FileStructureColumns.TYPE
            + " INTEGER, "
            + FileStructureColumns.SERVER_ID
            + " TEXT, "
            + FileStructureColumns.PARENT_PATH
            + " TEXT, "
            + FileStructureColumns.SIZE
            + " TEXT, "
            + FileStructureColumns.SYNC_TYPE
            + " TEXT, "
            + FileStructureColumns.ORIGIN_DEVICE
            + " TEXT, "
            + FileStructureColumns.IS_DELETING
            + " INTEGER, "
            + FileStructureColumns.FAVORITE
            + " INTEGER, "
            + FileStructureColumns.MIRRORED
            + " INTEGER, "
            + FileStructureColumns.LAST_REFRESH_TIME
            + " INTEGER, "
            + FileStructureColumns.IS_UPLOADED
            + " INTEGER, "
            + FileStructureColumns.PENDING_LOCAL
            + " TEXT, "
            + "UNIQUE ( "
            + FileStructureColumns.PATH
            + " ) ON CONFLICT REPLACE"
            + ");" ;


    /**
     * The four-column UNIQUE guards against duplicate queue entries for inserts that do not
     * override it; uploaded, auto_upload and timeuploaded default to 0.
     */
    private static final String CREATE_TABLE_PENDING_UPLOAD = "CREATE TABLE IF NOT EXISTS " + TABLE_PENDING_UPLOAD + " (_id"
            + " INTEGER PRIMARY KEY "
            + "AUTOINCREMENT, "
            + PendingUploadColumns.NAME
            + " TEXT, " + PendingUploadColumns.LOCAL_PATH + " TEXT, " +
            PendingUploadColumns.DESTINATION_PATH + " TEXT, " + PendingUploadColumns.UPLOADED + " INTEGER DEFAULT 0, " +
            PendingUploadColumns.ACCOUNT + " TEXT, " + PendingUploadColumns.AUTO_UPLOAD + " INTEGER DEFAULT 0, " +
            PendingUploadColumns.UPLOADED_TIME + " INTEGER DEFAULT 0, " + PendingUploadColumns.ABSOLUTE_PARENT_PATH + " TEXT, " +
            "UNIQUE " +
            "( "
            + PendingUploadColumns.NAME
            + ", "
            + PendingUploadColumns.LOCAL_PATH
            + ", "
            + PendingUploadColumns.DESTINATION_PATH
            + ", "
            + PendingUploadColumns.ACCOUNT
            + " ) " +
            "ON CONFLICT "
            + "IGNORE"
            + ");";

    /**
     * One row per local path; a second queueing of the same path replaces the first rather than
     * duplicating it.
     */
    private static final String CREATE_TABLE_PENDING_DELETE = "CREATE TABLE IF NOT EXISTS " + TABLE_PENDING_DELETE + " (_id"
            + " INTEGER PRIMARY KEY "
            + "AUTOINCREMENT, "
            + PendingDeleteColumns.LOCAL_PATH
            + " TEXT, "
            + "UNIQUE ( "
            + PendingDeleteColumns.LOCAL_PATH
            + " ) ON CONFLICT REPLACE);";

    /**
     * UNIQUE(setting_key, email) with REPLACE makes writing a setting for an account overwrite the
     * earlier value; rows with a NULL email never conflict with each other.
     */
    private static final String CREATE_TABLE_USER_SETTINGS = "CREATE TABLE IF NOT EXISTS " + TABLE_USER_SETTINGS + " (_id"
            + " INTEGER PRIMARY "
            + "KEY AUTOINCREMENT, "
            + UserSettings.SETTING_KEY
            + " TEXT, "
            + UserSettings.SETTING_VALUE
            + " TEXT, "
            + UserSettings.EMAIL
            + " TEXT"
            + ", "
            + "UNIQUE (" + UserSettings.SETTING_KEY + ", " + UserSettings.EMAIL + ") ON CONFLICT REPLACE);";

    /**
     * When content.favorite is updated to 0, copies the local paths of favorites with the same
     * server id into pending_delete and then deletes those favorites rows.
     */
    private static final String CREATE_TRIGGER_REMOVE_FAVORITES = "CREATE TRIGGER IF NOT EXISTS " + TRIGGER_REMOVE_FAVORITES
            + " AFTER UPDATE OF "
            + ContentColumns.FAVORITE
            +
            " ON "
            + TABLE_CONTENT
            + " WHEN NEW."
            + ContentColumns.FAVORITE
            +
            " = "
            + 0
            +
            " BEGIN "
            + "INSERT INTO "
            + TABLE_PENDING_DELETE
            +
            " ("
            + PendingDeleteColumns.LOCAL_PATH
            + ") " + "SELECT " + FavoriteColumns.LOCAL_PATH + " FROM " + TABLE_FAVORITES + " WHERE " + FavoriteColumns.SERVER_ID + " = NEW." + ContentColumns
            .SERVER_ID + ";" + " DELETE FROM " + TABLE_FAVORITES + " WHERE " + FavoriteColumns.SERVER_ID + " = NEW." + ContentColumns
            .SERVER_ID + ";" + "END";

    /**
     * After a favorites insert, flags content and file_structure rows with favorite = 1 by name,
     * size and mime, not by path, so every equal-named, equal-sized copy is marked; a row whose
     * own mime is NULL matches on name and size alone.
     */
    private static final String CREATE_TRIGGER_INSERT_FAVORITE_UPDATE_CONTENT_AND_FILE_STRUCTURE = "CREATE TRIGGER IF NOT "
            + "EXISTS "
            + TRIGGER_INSERT_FAVORITE_UPDATE_CONTENT_AND_FILE_STRUCTURE + " AFTER INSERT ON " + TABLE_FAVORITES + " BEGIN " +


            " UPDATE "
            + TABLE_CONTENT
            + " SET "
            + ContentColumns.FAVORITE
            + " = 1" +
            " WHERE "
            + ContentColumns.NAME
            + " = NEW."
            +
            ContentColumns.NAME
            +
            " AND "
            + ContentColumns.SIZE
            + " = NEW."
            + ContentColumns.SIZE
            + " AND ("
            + "" +
            ContentColumns.MIME
            + " = NEW."
            + ContentColumns.MIME
            + " OR "
            + ContentColumns.MIME
            + " IS NULL AND "
            + ContentColumns.MIME
            + " IS NULL); "

            + " UPDATE "
            + TABLE_FILE_STRUCTURE
            + " SET "
            + FileStructureColumns.FAVORITE
            + " = 1"
            + " WHERE "
            + ContentColumns.NAME
            + " = NEW."
            +
            ContentColumns.NAME
            +
            " AND "
            + ContentColumns.SIZE
            + " = NEW."
            + ContentColumns.SIZE
            + " AND ("
            + "" +
            ContentColumns.MIME
            + " = NEW."
            + ContentColumns.MIME
            + " OR "
            + ContentColumns.MIME
            + " IS NULL AND "
            + ContentColumns.MIME
            + " IS NULL); "
            + "END;";

    /**
     * Mirror of the insert trigger: deleting a favorite resets favorite to 0 on content and
     * file_structure rows that match its name, size and mime, whatever their path.
     */
    private static final String CREATE_TRIGGER_DELETE_FAVORITE_UPDATE_CONTENT_AND_FILE_STRUCTURE = "CREATE TRIGGER IF NOT "
            + "EXISTS "
            + TRIGGER_DELETE_FAVORITE_UPDATE_CONTENT_AND_FILE_STRUCTURE + " AFTER DELETE ON " + TABLE_FAVORITES + " BEGIN " +


            " UPDATE "
            + TABLE_CONTENT
            + " SET "
            + ContentColumns.FAVORITE
            + " = 0" +
            " WHERE "
            + ContentColumns.NAME
            + " = OLD."
            +
            ContentColumns.NAME
            +
            " AND "
            + ContentColumns.SIZE
            + " = OLD."
            + ContentColumns.SIZE
            + " AND ("
            + "" +
            ContentColumns.MIME
            + " = OLD."
            + ContentColumns.MIME
            + " OR "
            + ContentColumns.MIME
            + " IS NULL AND "
            + ContentColumns.MIME
            + " IS NULL); "

            + " UPDATE "
            + TABLE_FILE_STRUCTURE
            + " SET "
            + FileStructureColumns.FAVORITE
            + " = 0"
            + " WHERE "
            + ContentColumns.NAME
            + " = OLD."
            +
            ContentColumns.NAME
            +
            " AND "
            + ContentColumns.SIZE
            + " = OLD."
            + ContentColumns.SIZE
            + " AND ("
            + "" +
            ContentColumns.MIME
            + " = OLD."
            + ContentColumns.MIME
            + " OR "
            + ContentColumns.MIME
            + " IS NULL AND "
            + ContentColumns.MIME
            + " IS NULL); "
            + "END;";

    /**
     * Each deleted favorite queues its local_path in pending_delete so the downloaded copy can be
     * removed later through getFileToDelete and favoriteFileDeleted.
     */
    private static final String CREATE_TRIGGER_DELETE_FAVORITE_INSERT_PENDING_DELETE = " CREATE TRIGGER IF NOT EXISTS " +

            TRIGGER_DELETE_FAVORITE_INSERT_PENDING_DELETE + " AFTER DELETE ON " + TABLE_FAVORITES +
            " FOR EACH ROW BEGIN "
            + " INSERT INTO "
            + TABLE_PENDING_DELETE
            + "("
            + PendingDeleteColumns.LOCAL_PATH
            + ") " + "VALUES" +
            " ("
            + " OLD."
            + PendingDeleteColumns.LOCAL_PATH
            + ")"
            + ";"
            + " END;";

    /**
     * When content.favorite is updated to 1 and no favorites row with the same mime, size, server
     * id and name exists, copies that content row's album, artist, name, mime, path, server id,
     * size and file type into favorites.
     */
    private static final String CREATE_TRIGGER_INSERT_FAVORITES = "CREATE TRIGGER IF NOT EXISTS " + TRIGGER_INSERT_FAVORITES + " " +
            "AFTER"
            +
            " UPDATE OF "
            + ContentColumns.FAVORITE
            +
            " ON "
            + TABLE_CONTENT
            + " " +
            "WHEN NEW."
            + ContentColumns.FAVORITE
            +
            " = 1 AND "
            + "(SELECT NOT EXISTS (SELECT 1 FROM "
            + TABLE_FAVORITES
            + " WHERE "
            + FavoriteColumns.MIME
            + " = NEW."
            + FavoriteColumns.MIME
            + " AND "
            +
            FavoriteColumns.SIZE
            +
            " = NEW."
            + FavoriteColumns.SIZE
            +
            " AND "
            + FavoriteColumns.SERVER_ID
            +
            " = NEW."
            + FavoriteColumns.SERVER_ID
            + " AND "
            + FavoriteColumns.NAME
            +
            " = NEW."
            + FavoriteColumns.NAME
            +
            ") = 1) " + "BEGIN "
            + "INSERT INTO "
            + TABLE_FAVORITES
            +
            "("
            + FavoriteColumns.ALBUM
            + ", "
            +
            FavoriteColumns.ARTIST
            + ", " +
            FavoriteColumns.NAME
            + ", " +
            FavoriteColumns.MIME
            + ", " +
            FavoriteColumns.PATH
            + ", " +
            FavoriteColumns.SERVER_ID
            +
            ", " +
            FavoriteColumns.SIZE
            + ", " +
            FavoriteColumns.FILE_TYPE
            + ") " +
            "VALUES "
            +
            "( NEW." + FavoriteColumns.ALBUM + ", " +
            "NEW." + FavoriteColumns.ARTIST + ", " +
            "NEW." + FavoriteColumns.NAME + ", " +
            "NEW." + FavoriteColumns.MIME + ", " +
            "NEW." + FavoriteColumns.PATH + ", " +
            "NEW." + FavoriteColumns.SERVER_ID
            + ", " +
            "NEW." + FavoriteColumns.SIZE + ", " +
            "NEW." + FavoriteColumns.FILE_TYPE
            + " );"
            + "END";

    /**
     * After a favorite is deleted, clears the favorite flag of the photo album named by its album
     * and artist, but only when no favorite with an image mime is left for that album and artist;
     * NULL artists count as equal through the IS NULL pair.
     */
    private static final String CREATE_TRIGGER_DELETE_FAVORITE_UPDATE_PHOTO_ALBUM = "CREATE TRIGGER IF NOT EXISTS " +

            TRIGGER_DELETE_FAVORITE_UPDATE_PHOTO_ALBUM + " AFTER DELETE ON " + TABLE_FAVORITES + " " +
            "WHEN "
            + " (" +
            "SELECT COUNT(*) FROM " + TABLE_FAVORITES +

            " WHERE "
            + FavoriteColumns.ALBUM + " = OLD." + FavoriteColumns.ALBUM +
            " AND "
            + FavoriteColumns.MIME
            + " " + "LIKE '%image%' " +
            "AND "
            + " ("
            + FavoriteColumns.ARTIST
            + " = "
            + "OLD."
            +
            FavoriteColumns.ARTIST
            +
            " OR "
            + FavoriteColumns.ARTIST
            + " IS NULL AND "
            + "OLD."
            +
            FavoriteColumns.ARTIST
            +
            " IS NULL)"
            +
            ") = 0 "
            +
            "BEGIN "
            + "UPDATE "
            + TABLE_PHOTO_ALBUMS
            + " SET "
            + AlbumColumns.FAVORITE
            + " = 0" +
            " WHERE "
            + AlbumColumns.NAME
            + " = OLD."
            + AlbumColumns.ALBUM
            + " AND ("
            + AlbumColumns.ARTIST
            + " = OLD."
            +
            AlbumColumns.ARTIST
            +

            " OR "
            + AlbumColumns.ARTIST
            + " IS NULL AND OLD."
            + AlbumColumns.ARTIST
            + " IS NULL);" + " END;";

    /**
     * Music counterpart of the photo album trigger: the album flag is cleared once no favorite
     * with an audio mime remains for that album name and artist.
     */
    private static final String CREATE_TRIGGER_DELETE_FAVORITE_UPDATE_MUSIC_ALBUM = "CREATE TRIGGER IF NOT EXISTS " +

            TRIGGER_DELETE_FAVORITE_UPDATE_MUSIC_ALBUM + " AFTER DELETE ON " + TABLE_FAVORITES + " " +
            "WHEN "
            + " (" +
            "SELECT COUNT(*) FROM " + TABLE_FAVORITES +

            " WHERE "
            + FavoriteColumns.ALBUM + " = OLD." + FavoriteColumns.ALBUM +
            " AND "
            + FavoriteColumns.MIME
            + " " + "LIKE '%audio%' " +
            "AND "
            + " ("
            + FavoriteColumns.ARTIST
            + " = "
            + "OLD."
            +
            FavoriteColumns.ARTIST
            +
            " OR "
            + FavoriteColumns.ARTIST
            + " IS NULL AND "
            + "OLD."
            +
            FavoriteColumns.ARTIST
            +
            " IS NULL)"
            +
            ") = 0 "
            +
            "BEGIN "
            + "UPDATE "
            + TABLE_MUSIC_ALBUMS
            + " SET "
            + AlbumColumns.FAVORITE
            + " = 0" +
            " WHERE "
            + AlbumColumns.NAME
            + " = OLD."
            + AlbumColumns.ALBUM
            + " AND ("
            + AlbumColumns.ARTIST
            + " = OLD." +
            AlbumColumns.ARTIST +
            " OR "
            + AlbumColumns.ARTIST
            + " IS NULL AND OLD." +
            AlbumColumns.ARTIST
            +
            " IS NULL);"
            +

            " END;";

    /**
     * Runs after each content insert, including the insert half of a REPLACE, and sets favorite to
     * 1 when a favorites row matches on name, mime and size, or to NULL when none does, so readers
     * that test getInt == 1 see false.
     */
    private static final String CREATE_TRIGGER_INSERT_CONTENT_QUERY_FAVORITE = " CREATE TRIGGER IF NOT EXISTS " + TRIGGER_INSERT_CONTENT_QUERY_FAVORITE

            + " " +
            "AFTER INSERT ON "
            + TABLE_CONTENT
            + " FOR EACH ROW BEGIN " +

            " UPDATE "
            + TABLE_CONTENT
            + " SET "
            + ContentColumns.FAVORITE
            + " = ( SELECT 1 FROM "
            + TABLE_FAVORITES
            + " WHERE "
            +

            ContentColumns.NAME
            +
            " = NEW."
            + ContentColumns.NAME
            + " AND ("
            + ContentColumns.MIME
            +
            " = NEW."
            + ContentColumns.MIME
            +
            " OR " + ContentColumns.MIME + " IS NULL AND " + ContentColumns.MIME + " IS NULL) AND " + ContentColumns.SIZE +
            " = NEW."
            +
            ContentColumns.SIZE
            + ") WHERE " +


            ContentColumns.PATH
            + " = NEW." +
            ContentColumns.PATH +
            ";"
            + " END;";

    /**
     * Same favorite recomputation as the content trigger, applied to file_structure rows after
     * each insert, keyed on the new row's path.
     */
    private static final String CREATE_TRIGGER_INSERT_FILE_STRUCTURE_QUERY_FAVORITE = " CREATE TRIGGER IF NOT EXISTS " +
            TRIGGER_INSERT_FILE_STRUCTURE_QUERY_FAVORITE +

            " " +
            "AFTER INSERT ON "
            + TABLE_FILE_STRUCTURE
            + " FOR EACH ROW BEGIN " +

            " UPDATE "
            + TABLE_FILE_STRUCTURE
            + " SET "
            + FileStructureColumns.FAVORITE
            + " = ( SELECT 1 FROM "
            + TABLE_FAVORITES
            + " WHERE "
            +

            FileStructureColumns.NAME
            +
            " = NEW."
            + FileStructureColumns.NAME

            +

            " AND ("
            + ContentColumns.MIME

            +

            " = NEW."

            + ContentColumns.MIME

            +

            " OR " + ContentColumns.MIME + " IS NULL AND " + ContentColumns.MIME + " IS NULL) AND " +
            FileStructureColumns
                    .SIZE



            +
            " = NEW."
            +
            FileStructureColumns
                    .SIZE
            + ") WHERE " +


            FileStructureColumns
                    .PATH

            +
            " = NEW." +
            FileStructureColumns
                    .PATH
            +
            ";"
            + " END;";

    /**
     * Fires only when the category holds more than 10 rows after the insert; up to 10 rows, an
     * insert deletes nothing. It then deletes that category's rows beyond the ten newest; other
     * categories are kept. Recency is access_time, which insertRecent sets to the insert time.
     */
    private static final String CREATE_TRIGGER_REMOVE_OLD_PHOTO_FROM_RECENT_IF_MORE_THAN_TEN = " CREATE TRIGGER IF NOT" +
            " EXISTS " +

            TRIGGER_REMOVE_OLD_PHOTO_FROM_RECENT_IF_MORE_THAN_TEN
            +
            " " +
            "AFTER INSERT ON "
            + TABLE_RECENTS +

            " WHEN  "
            + "("
            + " SELECT COUNT(*) FROM "
            + TABLE_RECENTS +
            " WHERE "
            + RecentColumns.CATEGORY
            + " = "
            + "'"
            + "photos"
            + "'"
            + ") > " + 10 +

            " BEGIN DELETE FROM " + TABLE_RECENTS + " WHERE " + RecentColumns.CATEGORY + " = '" + "photos" + "'"
            + " AND _id NOT IN " + "( SELECT _id FROM " + TABLE_RECENTS +
            " WHERE " + RecentColumns.CATEGORY + " = '" +
            "photos" + "'" + " ORDER BY " + RecentColumns.ACCESS_TIME + " DESC LIMIT " + 10 + " );"
            + "END";

    /**
     * Keeps at most the ten newest 'music' rows in recents, by the same rule as the photo trigger
     * above.
     */
    private static final String CREATE_TRIGGER_REMOVE_OLD_MUSIC_FROM_RECENT_IF_MORE_THAN_TEN = " CREATE TRIGGER IF NOT "
            + "" +
            "EXISTS " +

            TRIGGER_REMOVE_OLD_MUSIC_FROM_RECENT_IF_MORE_THAN_TEN
            +
            " " +
            "AFTER INSERT ON "
            + TABLE_RECENTS +

            " WHEN  "
            + "("
            + " SELECT COUNT(*) FROM "
            + TABLE_RECENTS +
            " WHERE "
            + RecentColumns.CATEGORY
            + " = "
            + "'"
            + "music"
            + "'"
            + ") > " + 10 +

            " BEGIN DELETE FROM " + TABLE_RECENTS + " WHERE " + RecentColumns.CATEGORY + " = '" + "music" + "'"
            + " AND _id NOT IN " + "( SELECT _id FROM " + TABLE_RECENTS +
            " WHERE " + RecentColumns.CATEGORY + " = '" +
            "music" + "'" + " ORDER BY " + RecentColumns.ACCESS_TIME + " DESC LIMIT " + 10 + " );"
            + "END";

    /**
     * Keeps at most the ten newest 'videos' rows in recents, by the same rule as the photo trigger
     * above.
     */
    private static final String CREATE_TRIGGER_REMOVE_OLD_VIDEO_FROM_RECENT_IF_MORE_THAN_TEN = " CREATE TRIGGER IF NOT" +
            " " +
            "EXISTS " +

            TRIGGER_REMOVE_OLD_VIDEO_FROM_RECENT_IF_MORE_THAN_TEN
            +
            " " +
            "AFTER INSERT ON "
            + TABLE_RECENTS +

            " WHEN  "
            + "("
            + " SELECT COUNT(*) FROM "
            + TABLE_RECENTS +
            " WHERE "
            + RecentColumns.CATEGORY
            + " = "
            + "'"
            + "videos"
            + "'"
            + ") > " + 10 +

            " BEGIN DELETE FROM " + TABLE_RECENTS + " WHERE " + RecentColumns.CATEGORY + " = '" + "videos" + "'"
            + " AND _id NOT IN " + "( SELECT _id FROM " + TABLE_RECENTS +
            " WHERE " + RecentColumns.CATEGORY + " = '" +
            "videos" + "'" + " ORDER BY " + RecentColumns.ACCESS_TIME + " DESC LIMIT " + 10 + " );"
            + "END";

    /**
     * Keeps at most the ten newest 'documents' rows in recents, by the same rule as the photo
     * trigger above.
     */
    private static final String CREATE_TRIGGER_REMOVE_OLD_DOCUMENT_FROM_RECENT_IF_MORE_THAN_TEN = " CREATE TRIGGER IF NOT" +
            " " +
            "EXISTS " +

            TRIGGER_REMOVE_OLD_DOCUMENT_FROM_RECENT_IF_MORE_THAN_TEN
            +
            " " +
            "AFTER INSERT ON "
            + TABLE_RECENTS +

            " WHEN  "
            + "("
            + " SELECT COUNT(*) FROM "
            + TABLE_RECENTS +
            " WHERE "
            + RecentColumns.CATEGORY
            + " = "
            + "'"
            + "documents"
            + "'"
            + ") > " + 10 +

            " BEGIN DELETE FROM " + TABLE_RECENTS + " WHERE " + RecentColumns.CATEGORY + " = '" + "documents" + "'"
            + " AND _id NOT IN " + "( SELECT _id FROM " + TABLE_RECENTS +
            " WHERE " + RecentColumns.CATEGORY + " = '" +
            "documents" + "'" + " ORDER BY " + RecentColumns.ACCESS_TIME + " DESC LIMIT " + 10 + " );"
            + "END";

    /**
     * Keeps at most the ten newest 'favorites' rows in recents, by the same rule as the photo
     * trigger above.
     */
    private static final String CREATE_TRIGGER_REMOVE_OLD_FAVORITE_FROM_RECENT_IF_MORE_THAN_TEN = " CREATE TRIGGER IF NOT"
            + " " +
            "EXISTS " +

            TRIGGER_REMOVE_OLD_FAVORITE_FROM_RECENT_IF_MORE_THAN_TEN
            +
            " " +
            "AFTER INSERT ON "
            + TABLE_RECENTS +

            " WHEN  "
            + "("
            + " SELECT COUNT(*) FROM "
            + TABLE_RECENTS +
            " WHERE "
            + RecentColumns.CATEGORY
            + " = "
            + "'"
            + "favorites"
            + "'"
            + ") > " + 10 +

            " BEGIN DELETE FROM " + TABLE_RECENTS + " WHERE " + RecentColumns.CATEGORY + " = '" + "favorites" + "'"
            + " AND _id NOT IN " + "( SELECT _id FROM " + TABLE_RECENTS +
            " WHERE " + RecentColumns.CATEGORY + " = '" +
            "favorites" + "'" + " ORDER BY " + RecentColumns.ACCESS_TIME + " DESC LIMIT " + 10 + " );"
            + "END";

    /**
     * Deleting a favorite removes the recents row with the same path in the 'favorites' category
     * only; entries of that file in other categories stay.
     */
    private static final String CREATE_TRIGGER_DELETE_FAVORITE_DELETE_RECENT = "CREATE TRIGGER IF NOT EXISTS " +

            TRIGGER_DELETE_FAVORITE_DELETE_RECENT + " AFTER DELETE ON " + TABLE_FAVORITES + " " +
            "BEGIN "
            + "DELETE FROM "
            + TABLE_RECENTS
            + " WHERE "
            + RecentColumns.PATH
            + " = "
            + "OLD."
            +
            "" + RecentColumns.PATH
            +
            " AND "
            + RecentColumns.CATEGORY
            + " = 'favorites'; "
            +

            " END;";

    /**
     * Lists every trigger name, including the two content-to-favorites triggers, so
     * signOutClearTables can drop them all before emptying tables; only the ones it recreates come
     * back.
     */
    private static final String[] TRIGGERS = {TRIGGER_INSERT_FAVORITES, TRIGGER_REMOVE_FAVORITES,
            TRIGGER_INSERT_FAVORITE_UPDATE_CONTENT_AND_FILE_STRUCTURE,
            TRIGGER_DELETE_FAVORITE_UPDATE_CONTENT_AND_FILE_STRUCTURE,
            TRIGGER_DELETE_FAVORITE_INSERT_PENDING_DELETE, TRIGGER_DELETE_FAVORITE_UPDATE_PHOTO_ALBUM,
            TRIGGER_DELETE_FAVORITE_UPDATE_MUSIC_ALBUM, TRIGGER_DELETE_FAVORITE_DELETE_RECENT,
            TRIGGER_INSERT_CONTENT_QUERY_FAVORITE, TRIGGER_INSERT_FILE_STRUCTURE_QUERY_FAVORITE,
            TRIGGER_REMOVE_OLD_PHOTO_FROM_RECENT_IF_MORE_THAN_TEN, TRIGGER_REMOVE_OLD_MUSIC_FROM_RECENT_IF_MORE_THAN_TEN,
            TRIGGER_REMOVE_OLD_VIDEO_FROM_RECENT_IF_MORE_THAN_TEN, TRIGGER_REMOVE_OLD_DOCUMENT_FROM_RECENT_IF_MORE_THAN_TEN,
            TRIGGER_REMOVE_OLD_FAVORITE_FROM_RECENT_IF_MORE_THAN_TEN};

    /**
     * Static, so one list is shared by all callers; populateUndeletableList replaces its whole
     * contents and deletablePathFromList reads it.
     */
    private static List<String> sUndeletableList = new ArrayList<String>();

    /**
     * The Context of the first getInstance call is kept for the life of the singleton and is used
     * to show and dismiss notifications.
     */
    private Context mContext;

    private static volatile DatabaseHelper sHelper;

    /**
     * Set once in the constructor from getWritableDatabase and used by every method; volatile so
     * other threads see the assigned handle.
     */
    private static volatile SQLiteDatabase sDb;

    private static volatile LorladorDatabase sInstance = null;

    /**
     * Built once at class load; query passes it to SQLiteQueryBuilder so only mapped column names
     * can be projected from the search table.
     */
    private static final HashMap<String, String> mSearchColumnMap = buildColumnMap();

    /**
     * The two suggest columns take their names from SearchManager, so cursors from the search
     * table already carry the column names search suggestions read.
     */
    public interface EverythingColumns extends BaseFileColumns {

        String SUGGEST_COLUMN_TEXT_1 = SearchManager.SUGGEST_COLUMN_TEXT_1;

        String SUGGEST_COLUMN_TEXT_2 = SearchManager.SUGGEST_COLUMN_TEXT_2;
    }

    public interface HighlightsColumns extends BaseFileColumns {

    }

    /**
     * SERVER_ID, PATH and the other file columns come from BaseFileColumns; these add the sync and
     * upload state that only file_structure stores.
     */
    public interface FileStructureColumns extends BaseFileColumns {

        String SYNC_TYPE = "sync_type";

        String ORIGIN_DEVICE = "origin_device";

        String IS_DELETING = "is_deleting";

        String PARENT_PATH = "parent_path";

        String IS_UPLOADED = "is_uploaded";

        String PENDING_LOCAL = "pending_local";
    }

    /**
     * Content columns; RecentColumns, RecentlyAddedColumns and FavoriteColumns extend this
     * interface, so they share the same string values for file_type and parent_path.
     */
    public interface ContentColumns extends BaseFileColumns {

        String FILE_TYPE = "file_type";

        String PARENT_PATH = "parent_path";
    }

    public interface RecentlyAddedColumns extends ContentColumns {

    }

    /**
     * ACCESS_TIME is written by insertRecent and used both for display order and by the
     * ten-per-category triggers to decide which rows survive.
     */
    public interface RecentColumns extends ContentColumns {

        String LAST_KNOWN_POSITION = "last_known_position";

        String ACCESS_TIME = "access_time";
    }

    /**
     * Columns of the per-account settings table; values are stored as text and read back with
     * Boolean.valueOf.
     */
    public interface UserSettings extends BaseColumns {

        String SETTING_KEY = "setting_key";

        String SETTING_VALUE = "setting_value";

        String EMAIL = "email";
    }

    /**
     * Column names for pending_upload; UPLOADED_TIME maps to the column name timeuploaded, which
     * the age buckets in getUploadCursorWithIDForAccount compare.
     */
    public interface PendingUploadColumns extends BaseColumns {

        String NAME = "name";

        String LOCAL_PATH = "local_path";

        String UPLOADED = "uploaded";

        String ACCOUNT = "account";

        String AUTO_UPLOAD = "auto_upload";

        String UPLOADED_TIME = "timeuploaded";

        String CATEGORY = "category";

        String FAILED_REASON = "failed_reason";

        String SIZE = "size";

        String DESTINATION_PATH = "destination_path";

        String ABSOLUTE_PARENT_PATH = "absolute_parent_path";
    }

    public interface PendingDeleteColumns extends BaseColumns {

        String LOCAL_PATH = "local_path";
    }

    /**
     * Used for both album tables; COUNT holds the number of items per album, which getArtists sums
     * per artist.
     */
    public interface AlbumColumns extends BaseFileColumns {

        String COUNT = "count";
    }

    public static interface FavoriteColumns extends ContentColumns {

        String DOWNLOADED = "downloaded";

        String LOCAL_PATH = "local_path";

        String DOWNLOAD_MAANGER_ID = "download_manager_id";

        String FAILED_REASON = "failed_reason";

        String ACCOUNT_EMAIL = "account_email";
    }

    /**
     * SERVER_ID maps to the column "id", which is distinct from the local _id primary key
     * inherited from BaseColumns.
     */
    public static interface BaseFileColumns extends BaseColumns {

        String NAME = "name";

        String MANIFEST_NAME = "manifest_name";

        String MIME = "mime";

        String PATH = "path";

        String TYPE = "type";

        String SERVER_ID = "id";

        String SIZE = "size";

        String ALBUM = "album";

        String ARTIST = "artist";

        String MTIME = "mtime";

        String LAST_REFRESH_TIME = "last_refresh_time";

        String LAST_MODIFIED_TIME = "last_modified_time";

        String CATEGORY = "category";

        String FAVORITE = "favorite";

        String MIRRORED = "mirrored";
    }

    /**
     * Opened once by the singleton constructor; SQLiteOpenHelper calls onCreate for a new file or
     * onUpgrade when the stored version is below DATABASE_VERSION.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Supplies a DatabaseErrorHandler; the database name and version passed to the superclass
         * are the fixed constants rather than the other arguments.
         */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION, errorHandler);
        }

        /**
         * Tables are created before the triggers that are declared ON them; the resulting trigger
         * set is the one an upgraded database ends up with, without the two content-to-favorites
         * triggers.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE_HIGHLIGHTS);
            db.execSQL(CREATE_TABLE_CONTENT);
            db.execSQL(CREATE_TABLE_PHOTO_ALBUMS);
            db.execSQL(CREATE_TABLE_MUSIC_ALBUMS);
            db.execSQL(CREATE_TABLE_RECENTS);
            db.execSQL(CREATE_TABLE_FAVORITES);
            db.execSQL(CREATE_TABLE_FILE_STRUCTURE);
            db.execSQL(CREATE_TABLE_PENDING_UPLOAD);
            db.execSQL(CREATE_TABLE_PENDING_DELETE);
            db.execSQL(VIRTUAL_TABLE_EVERYTHING);
            db.execSQL(CREATE_TABLE_USER_SETTINGS);
            db.execSQL(CREATE_TRIGGER_INSERT_CONTENT_QUERY_FAVORITE);
            db.execSQL(CREATE_TRIGGER_INSERT_FILE_STRUCTURE_QUERY_FAVORITE);
            db.execSQL(CREATE_TRIGGER_DELETE_FAVORITE_INSERT_PENDING_DELETE);
            db.execSQL(CREATE_TRIGGER_INSERT_FAVORITE_UPDATE_CONTENT_AND_FILE_STRUCTURE);
            db.execSQL(CREATE_TRIGGER_DELETE_FAVORITE_UPDATE_CONTENT_AND_FILE_STRUCTURE);
            db.execSQL(CREATE_TRIGGER_DELETE_FAVORITE_UPDATE_PHOTO_ALBUM);
            db.execSQL(CREATE_TRIGGER_DELETE_FAVORITE_UPDATE_MUSIC_ALBUM);
            db.execSQL(CREATE_TRIGGER_REMOVE_OLD_PHOTO_FROM_RECENT_IF_MORE_THAN_TEN);
            db.execSQL(CREATE_TRIGGER_REMOVE_OLD_MUSIC_FROM_RECENT_IF_MORE_THAN_TEN);
            db.execSQL(CREATE_TRIGGER_REMOVE_OLD_VIDEO_FROM_RECENT_IF_MORE_THAN_TEN);
            db.execSQL(CREATE_TRIGGER_REMOVE_OLD_DOCUMENT_FROM_RECENT_IF_MORE_THAN_TEN);
            db.execSQL(CREATE_TRIGGER_REMOVE_OLD_FAVORITE_FROM_RECENT_IF_MORE_THAN_TEN);
            // The recently added table is created here, after the triggers, since no trigger is
            // declared ON it.
            db.execSQL(CREATE_TABLE_RECENTLY_ADDED_FILES);
            db.execSQL(CREATE_TRIGGER_DELETE_FAVORITE_DELETE_RECENT);
        }

        /**
         * Steps are cumulative: a database at version 54 runs every block from 55 through 60 in
         * order, and each block assumes the schema left by the previous one.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            LogUtil.d(TAG, "Current version: " + oldVersion + ", upgarding to: " + newVersion);
            // ADD USER_SETTINGS TABLE
            if (oldVersion < 55) {
                db.execSQL(CREATE_TABLE_USER_SETTINGS);
            }

            // Adds the destination_path column to pending_upload for databases created before
            // version 56.
            if (oldVersion < 56) {
                db.execSQL(ALTER_UPLOAD_TABLE_ADD_DESTINATION_PATH_COLUMN);
            }

            // Adds the refresh-time columns that the delete-after methods compare, plus
            // is_deleting on file_structure.
            if (oldVersion < 57) {
                db.execSQL(ALTER_FILE_STRUCTURE_TABLE_ADD_IS_DELETING_COLUMN);
                db.execSQL(ALTER_FILE_STRUCUTRE_TABLE_ADD_LAST_REFRESH_COLUMN);
                db.execSQL(ALTER_CONTENT_TABLE_ADD_LAST_REFRESH_COLUMN);
                db.execSQL(ALTER_PHOTO_ALBUMS_TABLE_ADD_LAST_REFRESH_COLUMN);
                db.execSQL(ALTER_MUSIC_ALBUMS_TABLE_ADD_LAST_REFRESH_COLUMN);
            }

            // Replaces the content-to-favorites trigger with the current definition; the version
            // 59 step below drops it again.
            if (oldVersion < 58) {
                db.execSQL("DROP TRIGGER IF EXISTS insert_favorites");
                db.execSQL(CREATE_TRIGGER_INSERT_FAVORITES);

            }

            // Drops the triggers that copied favorite changes from content into favorites;
            // afterwards favorite state flows from the favorites table to content and
            // file_structure through the triggers recreated in this step.
            if (oldVersion < 59) {
                db.execSQL("DROP TRIGGER IF EXISTS insert_favorites");
                db.execSQL("DROP TRIGGER IF EXISTS remove_favorites");

                db.execSQL(CREATE_TRIGGER_INSERT_CONTENT_QUERY_FAVORITE);
                db.execSQL(CREATE_TRIGGER_INSERT_FILE_STRUCTURE_QUERY_FAVORITE);

                // New columns for upload placeholders and photo album ordering, then parent_path
                // on content and favorites, which the album favorite and unfavorite methods filter
                // on.
                db.execSQL(ALTER_FILE_STRUCUTRE_TABLE_ADD_IS_UPLOADED_COLUMN);
                db.execSQL(ALTER_FILE_STRUCUTRE_TABLE_ADD_PENDING_LOCAL_COLUMN);
                db.execSQL(ALTER_PHOTO_ALBUMS_ADD_MTIME_COLUMN);

                db.execSQL(ALTER_CONTENT_TABLE_ADD_ALBUM_PATH);
                db.execSQL(ALTER_FAVORITE_TABLE_ADD_PARENT_PATH);

                // Each table is saved to a file, dropped, recreated with the current schema and
                // refilled; on DatabaseMigrationException the stack trace is printed and the step
                // continues.
                File pendingUploadBackup = null;
                File favoriteBackup = null;
                try {
                    pendingUploadBackup = DatabaseModificationUtil.copyTableToFile(db, TABLE_PENDING_UPLOAD);
                    db.execSQL("DROP TABLE IF EXISTS pending_upload");
                    db.execSQL(CREATE_TABLE_PENDING_UPLOAD);
                    DatabaseModificationUtil.copyFileToTable(db, pendingUploadBackup, TABLE_PENDING_UPLOAD);

                    // Favorites is restored before its triggers exist, so refilling it does not
                    // fire the insert trigger that would otherwise rewrite content and
                    // file_structure.
                    favoriteBackup = DatabaseModificationUtil.copyTableToFile(db, TABLE_FAVORITES);
                    db.execSQL("DROP TABLE IF EXISTS favorites");
                    db.execSQL(CREATE_TABLE_FAVORITES);
                    DatabaseModificationUtil.copyFileToTable(db, favoriteBackup, TABLE_FAVORITES);
                } catch (DatabaseMigrationException e) {
                    e.printStackTrace();
                }
                // Dropping favorites above also dropped every trigger declared on it, so each
                // favorites trigger is recreated here after the table is back.
                db.execSQL(CREATE_TRIGGER_DELETE_FAVORITE_INSERT_PENDING_DELETE);
                db.execSQL(CREATE_TRIGGER_INSERT_FAVORITE_UPDATE_CONTENT_AND_FILE_STRUCTURE);
                db.execSQL(CREATE_TRIGGER_DELETE_FAVORITE_UPDATE_CONTENT_AND_FILE_STRUCTURE);
                db.execSQL(CREATE_TRIGGER_DELETE_FAVORITE_UPDATE_PHOTO_ALBUM);
                db.execSQL(CREATE_TRIGGER_DELETE_FAVORITE_UPDATE_MUSIC_ALBUM);
            }

            // Rebuilds recents with UNIQUE(path, category); dropping the table also drops its
            // triggers, which is why the per-category cap triggers are created afterwards in this
            // block.
            if (oldVersion < 60) {
                File recentsBackup = null;
                try {
                    recentsBackup = DatabaseModificationUtil.copyTableToFile(db, TABLE_RECENTS);
                    db.execSQL("DROP TABLE IF EXISTS recents");
                    db.execSQL(CREATE_TABLE_RECENTS);
                    DatabaseModificationUtil.copyFileToTable(db, recentsBackup, TABLE_RECENTS);
                } catch (DatabaseMigrationException e) {
                    e.printStackTrace();
                }
                // Removes the trigger named delete_till_50 if present before the per-category cap
                // triggers are created.
                db.execSQL("DROP TRIGGER IF EXISTS delete_till_50");
                db.execSQL(CREATE_TABLE_RECENTLY_ADDED_FILES);
                db.execSQL(CREATE_TRIGGER_REMOVE_OLD_PHOTO_FROM_RECENT_IF_MORE_THAN_TEN);
                db.execSQL(CREATE_TRIGGER_REMOVE_OLD_MUSIC_FROM_RECENT_IF_MORE_THAN_TEN);
                db.execSQL(CREATE_TRIGGER_REMOVE_OLD_VIDEO_FROM_RECENT_IF_MORE_THAN_TEN);
                db.execSQL(CREATE_TRIGGER_REMOVE_OLD_DOCUMENT_FROM_RECENT_IF_MORE_THAN_TEN);
                db.execSQL(CREATE_TRIGGER_REMOVE_OLD_FAVORITE_FROM_RECENT_IF_MORE_THAN_TEN);
                db.execSQL(CREATE_TRIGGER_DELETE_FAVORITE_DELETE_RECENT);
                // Adds the mirrored column to the four file tables, which the bulk inserts now
                // bind and the readers return as a boolean.
                db.execSQL(ALTER_CONTENT_TABLE_ADD_MIRRORED_COLUMN);
                db.execSQL(ALTER_PHOTO_ALBUMS_TABLE_ADD_MIRRORED_COLUMN);
                db.execSQL(ALTER_MUSIC_ALBUMS_TABLE_ADD_MIRRORED_COLUMN);
                db.execSQL(ALTER_FILE_STRUCTURE_TABLE_ADD_MIRRORED_COLUMN);
            }
        }
    }

    /**
     * getWritableDatabase runs onCreate or onUpgrade synchronously, so the first getInstance call
     * does the schema work on the calling thread.
     */
    private LorladorDatabase(Context context) {
        mContext = context;
        sHelper = new DatabaseHelper(mContext);
        sDb = sHelper.getWritableDatabase();
    }

    /**
     * Double-checked locking on the class with a volatile field; only the first caller's context
     * is used, and later arguments are ignored.
     */
    public static LorladorDatabase getInstance(Context context) {
        if (sInstance == null) {
            synchronized (LorladorDatabase.class) {
                if (sInstance == null) {
                    sInstance = new LorladorDatabase(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Maps projection names to SQL expressions; _id and the suggestion intent and shortcut ids all
     * become the FTS rowid, so one search row supplies all three.
     */
    private static HashMap<String, String> buildColumnMap() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(EverythingColumns.NAME, EverythingColumns.NAME);
        map.put(EverythingColumns.MIME, EverythingColumns.MIME);
        map.put(EverythingColumns.PATH, EverythingColumns.PATH);
        map.put(EverythingColumns.SERVER_ID, EverythingColumns.SERVER_ID);
        map.put(EverythingColumns.SIZE, EverythingColumns.SIZE);
        map.put(EverythingColumns.ALBUM, EverythingColumns.ALBUM);
        map.put(SearchManager.SUGGEST_COLUMN_TEXT_1, EverythingColumns.SUGGEST_COLUMN_TEXT_1);
        map.put(SearchManager.SUGGEST_COLUMN_TEXT_2, EverythingColumns.SUGGEST_COLUMN_TEXT_2);
        // The FTS table has no _id column, so the projection aliases its rowid to _id for cursor
        // adapters.
        map.put(BaseColumns._ID, "rowid AS " + BaseColumns._ID);
        map.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, "rowid AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
        map.put(SearchManager.SUGGEST_COLUMN_SHORTCUT_ID, "rowid AS " + SearchManager.SUGGEST_COLUMN_SHORTCUT_ID);
        return map;
    }

    /**
     * Keeps one row per highlight category: the category string from toString is quoted into the
     * selection, and the row is inserted when none exists or every row of that category is updated
     * otherwise.
     */
    public void insertOrUpdateHighlight(Highlight item) {
        Cursor c = sDb.query(TABLE_HIGHLIGHTS, null, HighlightsColumns.CATEGORY + " = " + "'"
                + item.mCategory.toString() + "'", null, null, null, null);

        ContentValues cv = new ContentValues();
        cv.put(HighlightsColumns.ALBUM, item.mAlbum);
        cv.put(HighlightsColumns.NAME, item.mName);
        cv.put(HighlightsColumns.MANIFEST_NAME, item.mManifestName);
        cv.put(HighlightsColumns.MIME, item.mMime);
        cv.put(HighlightsColumns.MTIME, item.mMtime);
        cv.put(HighlightsColumns.PATH, item.mPath);
        cv.put(HighlightsColumns.TYPE, item.mType);
        cv.put(HighlightsColumns.SERVER_ID, item.mServerId);
        cv.put(HighlightsColumns.SIZE, item.mSize);

        // The category value is put only on the insert path; an update keeps the category of the
        // rows it matched.
        if (c == null || c.getCount() == 0) {
            cv.put(HighlightsColumns.CATEGORY, item.mCategory.toString());
            sDb.insert(TABLE_HIGHLIGHTS, null, cv);
        } else {
            sDb.update(TABLE_HIGHLIGHTS, cv, HighlightsColumns.CATEGORY + " = " + "'"
                    + item.mCategory.toString() + "'", null);
        }
        c.close();
    }

    /**
     * Writes each highlight through insertOrUpdateHighlight, one query and one write per item with
     * no shared transaction.
     */
    public void insertOrUpdateHighlights(ArrayList<Highlight> items) {
        for (Highlight item : items) {
            insertOrUpdateHighlight(item);
        }
    }

    /**
     * Returns null rather than an empty list when the table has no rows; the category is turned
     * back into the enum with valueOf on the stored string.
     */
    public ArrayList<Highlight> getHighlights() {
        ArrayList<Highlight> highlights = null;
        Cursor c = sDb.query(TABLE_HIGHLIGHTS, new String[] {HighlightsColumns.CATEGORY, HighlightsColumns.ALBUM,
                HighlightsColumns.NAME, HighlightsColumns.MANIFEST_NAME, HighlightsColumns.MIME,
                HighlightsColumns.MTIME, HighlightsColumns.PATH, HighlightsColumns.TYPE, HighlightsColumns.SERVER_ID,
                HighlightsColumns.SIZE}, null, null, null, null, null);
        // Column indexes follow the projection order declared above, starting with category at 0.
        if (c.getCount() > 0) {
            highlights = new ArrayList<Highlight>();
            while (c.moveToNext()) {
                Highlight item = new Highlight();
                item.mCategory = Highlight.Category.valueOf(c.getString(0));
                item.mAlbum = c.getString(1);
                item.mName = c.getString(2);
                item.mManifestName = c.getString(3);
                item.mMime = c.getString(4);
                item.mMtime = c.getLong(5);
                item.mPath = c.getString(6);
                item.mType = c.getInt(7);
                item.mServerId = c.getString(8);
                item.mSize = c.getString(9);

                highlights.add(item);
            }
        }
        c.close();
        return highlights;
    }

    // Inserts/updates content
    public void bulkInsertFile(ArrayList<FileMetaData> items, String path, long refreshTime) {
        // The statement is compiled once and reused; all rows go in one transaction, so either the
        // whole batch commits or endTransaction in finally rolls it back.
        SQLiteStatement insertStatement = sDb.compileStatement(SQL_INSERT_INTO_CONTENT);
        try {
            sDb.beginTransaction();
            for (FileMetaData item : items) {
                // Album, name, manifest name, mime, path, server id and size are bound without a
                // null check and must be non-null here.
                insertStatement.bindString(1, item.mAlbum);
                // Parent path and artist are bound only when present; the clearBindings call after
                // each row keeps one item's value from leaking into the next item.
                if (item.mParentPath != null) {
                    insertStatement.bindString(2, item.mParentPath);

                }
                if (item.mArtist != null) {
                    insertStatement.bindString(3, item.mArtist);
                }
                insertStatement.bindString(4, item.mName);
                insertStatement.bindString(5, item.mManifestName);
                insertStatement.bindString(6, item.mMime);
                insertStatement.bindLong(7, item.mMtime);
                insertStatement.bindString(8, item.mPath);
                // The type is bound as a double; the INTEGER column stores a whole-number real
                // such as 1.0 as the integer 1.
                insertStatement.bindDouble(9, item.mType);
                insertStatement.bindString(10, item.mServerId);
                insertStatement.bindString(11, item.mSize);
                insertStatement.bindLong(12, item.mFileType);
                // The path is bound again for the favorites count subquery, whose result the
                // content insert trigger then overrides.
                insertStatement.bindString(13, item.mPath);
                insertStatement.bindLong(14, item.mMirrored ? 1 : 0);
                insertStatement.bindLong(15, refreshTime);
                insertStatement.execute();
                // Resets every parameter to NULL so the optional bindings of the next item start
                // empty.
                insertStatement.clearBindings();
            }
            sDb.setTransactionSuccessful();
        } finally {
            sDb.endTransaction();
        }
    }

    /**
     * Removes rows of one content type that the latest refresh did not touch. contentType maps to
     * file_type as music 1000, photos 1001, documents 1002 and videos 1003; music and photos are
     * also limited to one parent path, music only when one is given. Any other value leaves
     * file_type at -1. Example: ("photos", "/abc/Album", 5000) deletes photos under that parent
     * whose last_refresh_time is below 5000.
     */
    public void deleteContentAfter(String contentType, String album, long lastRefreshTime) {
        int fileType = -1;
        StringBuilder albumRestriction = new StringBuilder();
        String selectionArg[] = null;
        if ("music".equals(contentType)) {
            fileType = 1000;
            // A null album is the whole music list, which no parent path limits.
            if (album != null) {
                albumRestriction.append(ContentColumns.PARENT_PATH + " = ? AND ");
                selectionArg = new String[] {album};
            }
        } else if ("photos".equals(contentType)) {
            fileType = 1001;
            albumRestriction.append(ContentColumns.PARENT_PATH + " = ? AND ");
            selectionArg = new String[] {album};
        } else if ("videos".equals(contentType)) {
            fileType = 1003;
        } else if ("documents".equals(contentType)) {
            fileType = 1002;
        }
        // Rows touched by this refresh carry lastRefreshTime itself and are kept; only older
        // stamps are removed, and rows with a NULL stamp never satisfy the comparison.
        albumRestriction.append(ContentColumns.LAST_REFRESH_TIME + " < " + lastRefreshTime + " AND "
                + ContentColumns.FILE_TYPE + " = " + fileType);
        LogUtil.d(TAG, "delete file type:" + fileType + " and the where clause: " + albumRestriction.toString());
        // selectionArg is null for videos and documents, where the where clause has no
        // placeholder.
        sDb.delete(TABLE_CONTENT, albumRestriction.toString(), selectionArg);
    }

    // Inserts/updates photo albums
    public void bulkInsertPhotoAlbum(ArrayList<Album> items, long refreshTime) {
        // One transaction for the batch, committed only after every album is written.
        SQLiteStatement insertStatement = sDb.compileStatement(SQL_INSERT_INTO_PHOTO_ALBUM);
        try {
            sDb.beginTransaction();
            for (Album item : items) {
                insertStatement.bindString(1, item.mName);
                insertStatement.bindString(2, item.mPath);
                insertStatement.bindLong(3, item.mCount);
                if (item.mArtist != null) {
                    insertStatement.bindString(4, item.mArtist);
                }
                if (item.mMime != null) {
                    insertStatement.bindString(5, item.mMime);
                }
                if (item.mServerId != null) {
                    insertStatement.bindString(6, item.mServerId);
                }
                insertStatement.bindString(7, item.mSize);
                // The album path is bound a second time so the favorite subquery can look up the
                // row about to be replaced.
                insertStatement.bindString(8, item.mPath);
                insertStatement.bindLong(9, item.mMirrored ? 1 : 0);
                insertStatement.bindLong(10, refreshTime);
                // The album's mtime is stored for the newest-first ordering in getPhotoAlbums.
                insertStatement.bindLong(11, item.mMtime);
                insertStatement.execute();
                insertStatement.clearBindings();
            }
            sDb.setTransactionSuccessful();
        } finally {
            sDb.endTransaction();
        }
    }

    /**
     * Removes photo albums whose last_refresh_time is older than refreshTime; albums written in
     * the latest bulkInsertPhotoAlbum carry that exact stamp and stay.
     */
    public void deletePhotoAlbumAfter(long refreshTime) {
        sDb.delete(TABLE_PHOTO_ALBUMS, AlbumColumns.LAST_REFRESH_TIME + " < " + refreshTime, null);
    }

    // Inserts/updates music albums
    public void bulkInsertMusicAlbum(ArrayList<Album> items, long refreshTime) {
        SQLiteStatement insertStatement = sDb.compileStatement(SQL_INSERT_INTO_MUSIC_ALBUM);
        try {
            sDb.beginTransaction();
            for (Album item : items) {
                // An interrupt returns before setTransactionSuccessful, so endTransaction in
                // finally rolls back every album already bound in this batch.
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                insertStatement.bindString(1, item.mName);
                insertStatement.bindString(2, item.mPath);
                insertStatement.bindLong(3, item.mCount);
                if (item.mArtist != null) {
                    insertStatement.bindString(4, item.mArtist);
                }
                if (item.mMime != null) {
                    insertStatement.bindString(5, item.mMime);
                }
                if (item.mServerId != null) {
                    insertStatement.bindString(6, item.mServerId);
                }
                if (item.mSize != null) {
                    insertStatement.bindString(7, item.mSize);
                }
                // Path is bound again for the favorite carry-over subquery, as in the photo album
                // insert.
                insertStatement.bindString(8, item.mPath);
                insertStatement.bindLong(9, item.mMirrored ? 1 : 0);
                insertStatement.bindLong(10, refreshTime);
                insertStatement.execute();
                insertStatement.clearBindings();
            }
            sDb.setTransactionSuccessful();
        } finally {
            sDb.endTransaction();
        }
    }

    /**
     * Removes music albums whose last_refresh_time is older than refreshTime, the counterpart of
     * deletePhotoAlbumAfter.
     */
    public void deleteMusicAlbumAfter(long refreshTime) {
        sDb.delete(TABLE_MUSIC_ALBUMS, AlbumColumns.LAST_REFRESH_TIME + " < " + refreshTime, null);
    }

    /**
     * Writes one recents row stamped with the current time; the insert fires all five cap
     * triggers, each of which checks only its own category.
     */
    public void insertRecent(FileMetaData item, long lastKnownPosition) {
        // A fresh statement is compiled per call, so parameters left unbound stay NULL; for the
        // listed last_known_position column that stores NULL rather than the table default of -1.
        SQLiteStatement insertStatement = sDb.compileStatement(SQL_INSERT_INTO_RECENTS);
        sDb.beginTransaction();
        if (item.mAlbum != null) {
            insertStatement.bindString(1, item.mAlbum);
        }
        if (item.mArtist != null) {
            insertStatement.bindString(2, item.mArtist);
        }
        if (item.mName != null) {
            insertStatement.bindString(3, item.mName);
        }
        if (item.mManifestName != null) {
            insertStatement.bindString(4, item.mManifestName);
        }
        if (item.mMime != null) {
            insertStatement.bindString(5, item.mMime);
        }
        // access_time is the ordering key for getMostRecentFile, getMostRecentPreviews and the
        // ten-row cap.
        insertStatement.bindLong(6, System.currentTimeMillis());
        if (item.mPath != null) {
            insertStatement.bindString(7, item.mPath);
        }
        insertStatement.bindDouble(8, item.mType);
        insertStatement.bindString(9, item.mServerId);
        insertStatement.bindString(10, item.mSize);
        insertStatement.bindDouble(11, item.mFileType);
        // A position of -1 or below is treated as unknown and left unbound.
        if (lastKnownPosition > -1) {
            insertStatement.bindLong(12, lastKnownPosition);
        }
        if (item.mCategory != null) {
            insertStatement.bindString(13, item.mCategory);
        }
        // A conflict on (path, category) replaces the earlier row before the cap triggers count
        // the category.
        insertStatement.execute();
        sDb.setTransactionSuccessful();
        sDb.endTransaction();
    }

    /**
     * Each item gets its own compiled statement and its own transaction, so items written before
     * an interrupt stay committed and the rest are skipped.
     */
    public void insertRecentlyaddedFiles(ArrayList<FileMetaData> items, long refreshTime) {
        for (int i = 0; i < items.size(); i++) {
            // Checked before each item; breaking here ends the loop with no transaction left open.
            if (Thread.currentThread().isInterrupted()) {
                break;
            }
            FileMetaData item = items.get(i);
            SQLiteStatement insertStatement = sDb.compileStatement(SQL_INSERT_INTO_RECENTLY_ADDED);
            sDb.beginTransaction();
            if (item.mAlbum != null) {
                insertStatement.bindString(1, item.mAlbum);
            }
            if (item.mArtist != null) {
                insertStatement.bindString(2, item.mArtist);
            }
            if (item.mName != null) {
                insertStatement.bindString(3, item.mName);
            }
            if (item.mManifestName != null) {
                insertStatement.bindString(4, item.mManifestName);
            }
            if (item.mMime != null) {
                insertStatement.bindString(5, item.mMime);
            }
            if (item.mPath != null) {
                insertStatement.bindString(6, item.mPath);
            }
            insertStatement.bindDouble(7, item.mType);
            insertStatement.bindString(8, item.mServerId);
            insertStatement.bindString(9, item.mSize);
            insertStatement.bindDouble(10, item.mFileType);
            insertStatement.bindString(11, item.mCategory);
            insertStatement.bindLong(12, refreshTime);
            insertStatement.execute();
            sDb.setTransactionSuccessful();

            sDb.endTransaction();
        }
    }

    /**
     * filterCategory 0 to 3 selects photos, music, videos or documents; any other value returns
     * every row, with no ORDER BY.
     */
    public Cursor getRecentlyaddedFiles(int filterCategory) {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ").append(BaseColumns._ID).append(", ")
                .append(RecentlyAddedColumns.ALBUM).append(", ")
                .append(RecentlyAddedColumns.ARTIST).append(", ")
                .append(RecentlyAddedColumns.NAME).append(" , ")
                .append(RecentlyAddedColumns.MIME).append(", ")
                .append(RecentlyAddedColumns.PATH).append(", ")
                .append(RecentlyAddedColumns.TYPE).append(", ")
                .append(RecentlyAddedColumns.SERVER_ID).append(", ")
                .append(RecentlyAddedColumns.SIZE).append(", ")
                .append(RecentlyAddedColumns.FILE_TYPE)
                .append(" FROM ").append(TABLE_RECENTLY_ADDED);
        switch (filterCategory) {
        case 0:
            sb.append(" WHERE ");
            sb.append(RecentlyAddedColumns.CATEGORY).append(" = ").append("'").append("photos").append("'");
            break;
        case 1:
            sb.append(" WHERE ");
            sb.append(RecentlyAddedColumns.CATEGORY).append(" = ").append("'").append("music").append("'");
            break;
        case 2:
            sb.append(" WHERE ");
            sb.append(RecentlyAddedColumns.CATEGORY).append(" = ").append("'").append("videos").append("'");
            break;
        case 3:
            sb.append(" WHERE ");
            sb.append(RecentlyAddedColumns.CATEGORY).append(" = ").append("'").append("documents").append("'");
            break;
        default:
            break;
        }
        return sDb.rawQuery(sb.toString(), null);
    }
    /**
     * Uses the same 0 to 3 category order as getRecentlyaddedFiles, translated to file_type: 0
     * photos 1001, 1 music 1000, 2 videos 1003, 3 documents 1002; any other value deletes nothing.
     */
    public void deleteRecentlyAddedFilesAfter(int home_preview_category, long timeStamp) {
        int fileType = -1;
        switch (home_preview_category) {
            case 0:
                fileType = 1001;
                break;
            case 1:
                fileType = 1000;
                break;
            case 2:
                fileType = 1003;
                break;
            case 3:
                fileType = 1002;
                break;
            default:
                return;
        }
        sDb.delete(TABLE_RECENTLY_ADDED, RecentlyAddedColumns.LAST_REFRESH_TIME + " < " + timeStamp + " AND "
                + RecentlyAddedColumns.FILE_TYPE + " = " + fileType, null);

    }

    /**
     * Writes one file_structure row in its own transaction; refreshTime -1 marks a placeholder
     * that deleteFileStructureAfter skips, and bUploaded is stored as is_uploaded 1 or 0.
     */
    public void insertFileStructure(FileMetaData item, String parentPath, long refreshTime, boolean bUploaded,
                                    String pendingLocalPath) {
        SQLiteStatement insertStatement = sDb.compileStatement(SQL_INSERT_INTO_FILE_STRUCTURE);
        sDb.beginTransaction();
        if (item.mAlbum != null) {
            insertStatement.bindString(1, item.mAlbum);
        }
        if (item.mArtist != null) {
            insertStatement.bindString(2, item.mArtist);
        }
        insertStatement.bindString(3, item.mName);
        if (item.mManifestName != null) {
            insertStatement.bindString(4, item.mManifestName);
        }
        if (item.mMime != null) {
            insertStatement.bindString(5, item.mMime);
        }
        insertStatement.bindString(6, item.mPath);
        insertStatement.bindDouble(7, item.mType);
        if (item.mServerId != null) {
            insertStatement.bindString(8, item.mServerId);
        }
        // For rows not yet uploaded, one trailing character is dropped from the parent path:
        // "/2020/" becomes "/2020", while "/" stays "/" because its length is 1.
        if (!bUploaded) {
            if (parentPath.length() > 1) {
                parentPath = parentPath.substring(0, parentPath.length() - 1);
            }
        }
        insertStatement.bindString(9, parentPath);
        if (item.mSyncType != null) {
            insertStatement.bindString(10, item.mSyncType);
        }
        if (item.mOriginDevice != null) {
            insertStatement.bindString(11, item.mOriginDevice);
        }
        if (item.mSize != null) {
            insertStatement.bindString(12, item.mSize);
        }
        // The favorites count parameter gets the path only when a server id exists; otherwise it
        // stays NULL, path = NULL matches nothing and the count is 0. Either way the insert
        // trigger recomputes favorite afterwards.
        if (item.mServerId != null) {
            insertStatement.bindString(13, item.mPath);
        }
        insertStatement.bindLong(14, item.mMirrored ? 1 : 0);
        // Bound after the placeholder-path logic, so a pending upload row carries -1 here while
        // rows from a refresh carry that refresh's stamp.
        insertStatement.bindLong(15, refreshTime);
        insertStatement.bindLong(16, bUploaded == true ? 1 : 0);
        if (pendingLocalPath != null) {
            insertStatement.bindString(17, pendingLocalPath);
        }
        insertStatement.execute();
        sDb.setTransactionSuccessful();
        sDb.endTransaction();
    }

    /**
     * Deletes the single row matching both parent path and path; with a null parent path nothing
     * is deleted.
     */
    public void deleteFileStructureWithPath(String parentPath, String path) {
        if (parentPath != null) {
            sDb.delete(TABLE_FILE_STRUCTURE, FileStructureColumns.PARENT_PATH + " = ? AND "
                    + FileStructureColumns.PATH + " = ?", new String[] {parentPath, path});
        }
    }

    /**
     * Removes only upload placeholders: files (type 0) not yet uploaded whose stored path is the
     * full destination path and whose name matches.
     */
    public void deletePendingFileStructureWithPath(String lorladorPath, String namePath) {
        sDb.delete(TABLE_FILE_STRUCTURE, FileStructureColumns.PATH + " = ? AND " + FileStructureColumns.NAME
                + " = ?" + " AND " + FileStructureColumns.TYPE + " = 0" + " AND "
                + FileStructureColumns.IS_UPLOADED + " = 0", new String[] {lorladorPath, namePath});
        LogUtil.d(TAG, "delete pending fileStructure. " + "lorladorPath: " + " " + lorladorPath + "" + " filenmae: "
                + namePath);
    }

    /**
     * Removes rows under one parent that the refresh stamped lastRefreshTime did not rewrite,
     * limited to paths starting with path.
     */
    public void deleteFileStructureAfter(String parentPath, String path, long lastRefreshTime) {
        LogUtil.d(TAG, " delete file structure, " + "Parent path: " + parentPath + ", lorladorPath: " + path
                + ", timestamp: " + lastRefreshTime);
        StringBuilder where = new StringBuilder();
        // Example: parentPath "/Photos", path "/Photos" and stamp 5000 delete rows under that
        // parent whose path begins "/Photos" and whose last_refresh_time is from 0 up to 4999.
        String[] params = new String[] {parentPath, path + "%"};
        where.append(FileStructureColumns.LAST_REFRESH_TIME + " < " + lastRefreshTime + " AND "
                + FileStructureColumns.LAST_REFRESH_TIME + " >= 0 " + " AND " + FileStructureColumns.PARENT_PATH
                + " = " + "?" + " AND " + FileStructureColumns.PATH + " LIKE ?");
        // The >= 0 bound keeps placeholders stamped -1 by queueForUpload and rows with a NULL
        // stamp, so pending uploads survive folder refreshes.
        int ret = sDb.delete(TABLE_FILE_STRUCTURE, where.toString(), params);

        LogUtil.d(TAG, where + " argument : " + params[0]);
        LogUtil.d(TAG, ret + " records deleted!");
    }

    /**
     * All rows in one transaction with bindings cleared after each, so a missing mime, server id
     * or album stays NULL for that row only.
     */
    public void bulkInsertEverything(ArrayList<FileMetaData> items) {
        SQLiteStatement insertStatement = sDb.compileStatement(SQL_INSERT_INTO_EVERYTHING);
        try {
            sDb.beginTransaction();
            for (FileMetaData item : items) {
                insertStatement.bindString(1, item.mName);
                if (item.mMime != null) {
                    insertStatement.bindString(2, item.mMime);
                }
                insertStatement.bindString(3, item.mPath);
                if (item.mServerId != null) {
                    insertStatement.bindString(4, item.mServerId);
                }
                insertStatement.bindString(5, item.mSize);
                if (item.mAlbum != null) {
                    insertStatement.bindString(6, item.mAlbum);
                }
                // Name and mime are bound again as the two suggestion texts shown by search.
                insertStatement.bindString(7, item.mName);
                if (item.mMime != null) {
                    insertStatement.bindString(8, item.mMime);
                }
                insertStatement.execute();
                insertStatement.clearBindings();
            }
            sDb.setTransactionSuccessful();
        } finally {
            sDb.endTransaction();
        }
    }

    /**
     * One row per artist with the summed track count; the other columns come from one of the
     * grouped rows, and all NULL artists form a single group.
     */
    public Cursor getArtists() {
        String artistQuery = "SELECT " + BaseColumns._ID + ", " + AlbumColumns.ARTIST + ", SUM(" + AlbumColumns.COUNT
                + "), " + AlbumColumns.MIME + ", " + AlbumColumns.SERVER_ID + ", " + AlbumColumns.SIZE + " FROM "
                + TABLE_MUSIC_ALBUMS + " GROUP BY " + AlbumColumns.ARTIST + " ORDER BY " + AlbumColumns.ARTIST
                + " COLLATE NOCASE ASC";

        return sDb.rawQuery(artistQuery, null);
    }

    /**
     * Returns null when nothing matches; the column indexes follow the select order of getTracks,
     * with _id at 0 skipped.
     */
    public ArrayList<FileMetaData> getTracksAsList(String album, String artist, String path) {

        ArrayList<FileMetaData> musicFiles = null;
        Cursor c = getTracks(album, artist, path);
        if (c.getCount() > 0) {
            musicFiles = new ArrayList<FileMetaData>();
            while (c.moveToNext()) {
                FileMetaData item = new FileMetaData();
                // Favorite and mirrored are read with getInt, which gives 0 for NULL, so only a
                // stored 1 becomes true.
                item.mAlbum = c.getString(1);
                item.mName = c.getString(2);
                item.mArtist = c.getString(3);
                item.mServerId = c.getString(4);
                item.mPath = c.getString(5);
                item.mMime = c.getString(6);
                item.mSize = c.getString(7);
                item.mIsFavorite = c.getInt(8) == 1 ? true : false;
                item.mMirrored = c.getInt(9) == 1 ? true : false;

                musicFiles.add(item);
            }

        }
        c.close();

        return musicFiles;
    }

    /**
     * Music rows (file_type 1000) under the given parent path, optionally narrowed by album and
     * artist; params are built in placeholder order: path, album, artist.
     */
    public Cursor getTracks(String albumName, String artistName, String path) {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ").append(BaseColumns._ID).append(", ")
                .append(ContentColumns.ALBUM).append(", ")
                .append(ContentColumns.NAME).append(", ")
                .append(ContentColumns.ARTIST).append(", ")
                .append(ContentColumns.SERVER_ID).append(", ")
                .append(ContentColumns.PATH).append(", ")
                .append(ContentColumns.MIME).append(", ")
                .append(ContentColumns.SIZE).append(", ")
                .append(ContentColumns.FAVORITE).append(", ")
                .append(ContentColumns.MIRRORED).append(", ")
                .append(ContentColumns.FILE_TYPE)
                .append(" FROM ").append(TABLE_CONTENT)
                .append(" WHERE ")
                .append(ContentColumns.FILE_TYPE).append(" = ").append(1000);

        String[] params = null;
        // The parent path is always bound, so a null path compares parent_path = NULL and matches
        // no rows.
        sb.append(" AND ").append(ContentColumns.PARENT_PATH).append(" = ?");
        if (albumName != null) {
            params = new String[] {path, albumName};
            sb.append(" AND ").append(ContentColumns.ALBUM).append(" = ?");
        } else {
            params = new String[] {path};
        }
        // Example: album null and artist "X" give params {path, "X"}; a null artist adds "artist
        // IS NULL", which lists tracks without an artist rather than all artists.
        if (artistName != null) {
            sb.append(" AND ").append(ContentColumns.ARTIST).append(" = ?");
            if (albumName != null) {
                params = new String[] {path, albumName, artistName};
            } else {
                params = new String[] {path, artistName};
            }
        } else {
            sb.append(" AND ").append(ContentColumns.ARTIST).append(" IS NULL");
        }
        sb.append(" ORDER BY ").append(ContentColumns.NAME).append(" COLLATE NOCASE ASC");
        return sDb.rawQuery(sb.toString(), params);
    }

    /**
     * Every music album ordered by name, case-insensitive; params stays null because the query has
     * no placeholders.
     */
    public Cursor getAllMusicAlbums() {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ").append(BaseColumns._ID).append(", ")
                .append(AlbumColumns.NAME).append(", ")
                .append(AlbumColumns.COUNT).append(", ")
                .append(AlbumColumns.ARTIST).append(", ")
                .append(AlbumColumns.MIME).append(", ")
                .append(AlbumColumns.SIZE).append(", ")
                .append(AlbumColumns.PATH).append(", ")
                .append(AlbumColumns.SERVER_ID).append(", ")
                .append(AlbumColumns.FAVORITE).append(", ")
                .append(AlbumColumns.MIRRORED)
                .append(" FROM ").append(TABLE_MUSIC_ALBUMS);
        String[] params = null;
        sb.append(" ORDER BY ").append(AlbumColumns.NAME).append(" COLLATE NOCASE ASC");
        return sDb.rawQuery(sb.toString(), params);

    }

    /**
     * Every music file (file_type 1000) across all albums, ordered by name without case.
     */
    public Cursor getAllTracks() {
        StringBuilder sb = new StringBuilder();
        String[] params = null;
        sb.append("SELECT ").append(BaseColumns._ID).append(", ")
                .append(ContentColumns.ALBUM).append(", ")
                .append(ContentColumns.NAME).append(", ")
                .append(ContentColumns.ARTIST).append(", ")
                .append(ContentColumns.SERVER_ID).append(", ")
                .append(ContentColumns.PATH).append(", ")
                .append(ContentColumns.MIME).append(", ")
                .append(ContentColumns.SIZE).append(", ")
                .append(ContentColumns.FAVORITE).append(", ")
                .append(ContentColumns.MIRRORED).append(", ")
                .append(ContentColumns.FILE_TYPE)
                .append(" FROM ").append(TABLE_CONTENT)
                .append(" WHERE ").append(ContentColumns.FILE_TYPE).append(" = ").append(1000);
        sb.append(" ORDER BY ").append(ContentColumns.NAME).append(" COLLATE NOCASE ASC");
        return sDb.rawQuery(sb.toString(), params);

    }

    /**
     * A null artist selects albums whose artist IS NULL, since "= ?" with a NULL value matches
     * nothing.
     */
    public Cursor getMusicAlbums(String artist) {
        StringBuilder sb = new StringBuilder();
        String[] params = null;
        sb.append("SELECT ").append(BaseColumns._ID).append(", ")
                .append(AlbumColumns.NAME).append(", ")
                .append(AlbumColumns.COUNT).append(", ")
                .append(AlbumColumns.ARTIST).append(", ")
                .append(AlbumColumns.MIME).append(", ")
                .append(AlbumColumns.SIZE).append(", ")
                .append(AlbumColumns.PATH).append(", ")
                .append(AlbumColumns.SERVER_ID).append(", ")
                .append(AlbumColumns.FAVORITE).append(", ")
                .append(AlbumColumns.MIRRORED)
                .append(" FROM ").append(TABLE_MUSIC_ALBUMS)
                .append(" WHERE ").append(AlbumColumns.ARTIST);
        if (artist != null) {
            sb.append(" = ?");
            params = new String[] {artist};
        } else {
            sb.append(" IS NULL");
        }
        sb.append(" ORDER BY ").append(AlbumColumns.NAME).append(" COLLATE NOCASE ASC");
        return sDb.rawQuery(sb.toString(), params);

    }

    /**
     * Looks up a music album by name only; when several share the name, the first returned row is
     * used, and null is returned for a null or unknown name.
     */
    public Album getAlbum(String albumName) {
        Album album = null;
        if (albumName != null) {
            String albumStatement = "SELECT " + BaseColumns._ID + ", " + AlbumColumns.NAME + ", "
                    + AlbumColumns.COUNT + ", " + AlbumColumns.ARTIST + ", " + AlbumColumns.MIME + ", "
                    + AlbumColumns.SIZE + ", " + AlbumColumns.PATH + ", " + AlbumColumns.SERVER_ID + ", "
                    + AlbumColumns.FAVORITE + ", " + AlbumColumns.MIRRORED + " FROM " + TABLE_MUSIC_ALBUMS
                    + " WHERE " + AlbumColumns.NAME + " = ?";
            Cursor c = sDb.rawQuery(albumStatement, new String[] {albumName});
            // Column indexes follow the select order, with _id at 0 skipped and favorite at 8 not
            // read.
            if (c.getCount() > 0) {
                LogUtil.d(TAG, "got " + c.getCount() + " with album name: " + albumName);
                c.moveToFirst();
                album = new Album();
                album.mName = c.getString(1);
                album.mCount = c.getInt(2);
                album.mArtist = c.getString(3);
                album.mMime = c.getString(4);
                album.mSize = c.getString(5);
                album.mPath = c.getString(6);
                album.mServerId = c.getString(7);
                album.mMirrored = c.getInt(9) == 1 ? true : false;
            }
        }
        return album;
    }

    /**
     * Photo albums with the newest mtime first; albums with equal mtime are sorted by name without
     * case.
     */
    public Cursor getPhotoAlbums() {
        String result = "SELECT " + BaseColumns._ID + ", " + AlbumColumns.NAME + ", " + AlbumColumns.COUNT + ", "
                + AlbumColumns.ARTIST + ", " + AlbumColumns.MIME + ", " + AlbumColumns.SIZE + ", " + AlbumColumns.PATH
                +
                ", " + AlbumColumns.SERVER_ID + ", " + AlbumColumns.FAVORITE + ", " + AlbumColumns.MIRRORED +
                " FROM " + TABLE_PHOTO_ALBUMS + " ORDER BY " + AlbumColumns.MTIME + " DESC, " + AlbumColumns.NAME +
                " COLLATE NOCASE ASC";
        return sDb.rawQuery(result, null);
    }

    /**
     * Photos (file_type 1001) whose parent_path equals the album's path, newest mtime first and
     * then by name.
     */
    public Cursor getPhotos(Album album) {
        StringBuilder query = new StringBuilder();
        query.append("SELECT ").append(BaseColumns._ID).append(", ")
                .append(ContentColumns.NAME).append(", ")
                .append(ContentColumns.ARTIST).append(", ")
                .append(ContentColumns.SERVER_ID).append(", ")
                .append(ContentColumns.PATH).append(", ")
                .append(ContentColumns.MIME).append(", ")
                .append(ContentColumns.SIZE).append(", ")
                .append(ContentColumns.FAVORITE).append(", ")
                .append(ContentColumns.MIRRORED).append(", ")
                .append(ContentColumns.FILE_TYPE)
                .append(" FROM ").append(TABLE_CONTENT)
                .append(" WHERE ").append(ContentColumns.FILE_TYPE)
                .append(" = ").append(1001)
                .append(" AND ").append(ContentColumns.PARENT_PATH).append(" = ?");
        query.append(" ORDER BY ").append(ContentColumns.MTIME).append(" DESC, ").append(ContentColumns.NAME)
                .append(" COLLATE NOCASE ASC");
        String path[] = {album.mPath};

        return sDb.rawQuery(query.toString(), path);

    }

    /**
     * Every video (file_type 1003) ordered by name, case-insensitive.
     */
    public Cursor getVideos() {
        StringBuilder query = new StringBuilder();
        query.append("SELECT ").append(BaseColumns._ID).append(", ")
                .append(ContentColumns.NAME).append(", ")
                .append(ContentColumns.ARTIST).append(", ")
                .append(ContentColumns.SERVER_ID).append(", ")
                .append(ContentColumns.PATH).append(", ")
                .append(ContentColumns.MIME).append(", ")
                .append(ContentColumns.SIZE).append(", ")
                .append(ContentColumns.FAVORITE).append(", ")
                .append(ContentColumns.MIRRORED).append(", ")
                .append(ContentColumns.FILE_TYPE)
                .append(" FROM ").append(TABLE_CONTENT)
                .append(" WHERE ").append(ContentColumns.FILE_TYPE)
                .append(" = ").append(1003);
        query.append(" ORDER BY ").append(ContentColumns.NAME).append(" COLLATE NOCASE ASC");
        return sDb.rawQuery(query.toString(), null);

    }

    /**
     * Every document (file_type 1002) ordered by name, case-insensitive.
     */
    public Cursor getDocuments() {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ").append(BaseColumns._ID).append(", ")
                .append(ContentColumns.NAME).append(", ")
                .append(ContentColumns.ARTIST).append(", ")
                .append(ContentColumns.SERVER_ID).append(", ")
                .append(ContentColumns.PATH).append(", ")
                .append(ContentColumns.MIME).append(", ")
                .append(ContentColumns.SIZE).append(",")
                .append(ContentColumns.FAVORITE).append(", ")
                .append(ContentColumns.MIRRORED).append(", ")
                .append(ContentColumns.FILE_TYPE)
                .append(" FROM ").append(TABLE_CONTENT)
                .append(" WHERE ").append(ContentColumns.FILE_TYPE)
                .append(" = ").append(1002);
        sb.append(" ORDER BY ").append(ContentColumns.NAME).append(" COLLATE NOCASE ASC");
        return sDb.rawQuery(sb.toString(), null);

    }

    /**
     * Adds one favorites row; the favorites insert trigger then flags matching content and
     * file_structure rows. Returns the item's size unchanged.
     */
    public String favoriteFile(FileMetaData item, String mail) {
        SQLiteStatement insertStatement = sDb.compileStatement(SQL_INSERT_INTO_FAVORITES);
        // Without a parent path, it is cut from the file path up to the last occurrence of the
        // name: "/Music/a.mp3" with name "a.mp3" gives "/Music/".
        String path = item.mParentPath;
        if (path == null) {
            int index = item.mPath.lastIndexOf(item.mName);
            path = item.mPath.substring(0, index);
        }
        sDb.beginTransaction();
        if (item.mAlbum != null) {
            insertStatement.bindString(1, item.mAlbum);
        }
        // Surrounding whitespace is trimmed from the parent path before it is stored.
        insertStatement.bindString(2, path.trim());
        if (item.mArtist != null) {
            insertStatement.bindString(3, item.mArtist);
        }
        insertStatement.bindString(4, item.mName);
        if (item.mMime != null) {
            insertStatement.bindString(5, item.mMime);
        }
        insertStatement.bindString(6, item.mPath);
        insertStatement.bindString(7, item.mServerId);
        insertStatement.bindString(8, item.mSize);
        insertStatement.bindLong(9, item.mFileType);
        // If the path is already a favorite, OR IGNORE skips the insert and no trigger fires.
        insertStatement.execute();
        sDb.setTransactionSuccessful();
        sDb.endTransaction();

        return item.mSize;
    }

    /**
     * Flags the album row, then copies each audio content row of that album into favorites with
     * file_type 1000; each insert fires the favorites trigger that marks the content rows as
     * favorite.
     */
    public void favoriteMusicAlbum(Album item, String email) {
        LogUtil.d(TAG, "Favorite album name: " + item.mName + " and artist: " + item.mArtist);
        StringBuilder updateStatement = new StringBuilder();
        updateStatement.append("UPDATE ").append(TABLE_MUSIC_ALBUMS)
                .append(" SET ").append(AlbumColumns.FAVORITE)
                .append(" = 1 WHERE ").append(AlbumColumns.NAME)
                .append(" = ? AND ").append(AlbumColumns.PATH)
                .append(" = ? AND ").append(AlbumColumns.ARTIST);
        if (item.mArtist != null) {
            updateStatement.append(" = ?");
        } else {
            updateStatement.append(" IS NULL");
        }
        // The album flag is set in its own transaction, committed before the tracks are queried.
        SQLiteStatement update = sDb.compileStatement(updateStatement.toString());
        sDb.beginTransaction();
        update.bindString(1, item.mName);
        update.bindString(2, item.mPath);
        if (item.mArtist != null) {
            update.bindString(3, item.mArtist);
        }
        update.execute();
        sDb.setTransactionSuccessful();
        sDb.endTransaction();

        String[] columns = new String[] {ContentColumns.ALBUM, ContentColumns.PARENT_PATH, ContentColumns.ARTIST,
                ContentColumns.NAME, ContentColumns.MIME, ContentColumns.PATH, ContentColumns.SERVER_ID,
                ContentColumns.SIZE};
        StringBuilder selections = new StringBuilder();

        // Content rows belong to the album when their album column equals the album name and their
        // parent_path equals the album path.
        selections.append(ContentColumns.ALBUM).append(" = ? AND ").append(ContentColumns.PARENT_PATH)
                .append(" = ?").append(" AND ").append(ContentColumns.ARTIST);
        String[] selectionArgs = null;

        if (item.mArtist != null) {
            selections.append(" = ?");
            selectionArgs = new String[] {item.mName, item.mPath, item.mArtist};
        } else {
            selections.append(" IS NULL");
            selectionArgs = new String[] {item.mName, item.mPath};
        }
        // NULL LIKE yields NULL, so this filter also guarantees that the mime read back at index 4
        // is not null.
        selections.append(" AND ").append(ContentColumns.MIME).append(" LIKE '%audio%'");

        Cursor c = sDb.query(TABLE_CONTENT, columns, selections.toString(), selectionArgs, null, null, null);
        SQLiteStatement insertFavorite = sDb.compileStatement(SQL_INSERT_INTO_FAVORITES);
        sDb.beginTransaction();
        // Cursor columns follow the columns array: album, parent_path, artist, name, mime, path,
        // server id, size.
        while (c.moveToNext()) {
            insertFavorite.bindString(1, c.getString(0));
            insertFavorite.bindString(2, c.getString(1));
            // With no album artist the artist parameter stays NULL, matching the IS NULL filter
            // used to find these rows.
            if (item.mArtist != null) {
                insertFavorite.bindString(3, c.getString(2));
            }
            insertFavorite.bindString(4, c.getString(3));
            insertFavorite.bindString(5, c.getString(4));
            insertFavorite.bindString(6, c.getString(5));
            insertFavorite.bindString(7, c.getString(6));
            insertFavorite.bindString(8, c.getString(7));
            // Music favorites are stored with file_type 1000, the same value content uses for
            // music.
            insertFavorite.bindLong(9, 1000L);
            insertFavorite.execute();
            insertFavorite.clearBindings();
        }
        sDb.setTransactionSuccessful();
        sDb.endTransaction();
    }

    /**
     * Same two-step flow as favoriteMusicAlbum for photo albums: flag the album, then copy its
     * image content rows into favorites.
     */
    public void favoritePhotoAlbum(Album item, String email) {

        StringBuilder updateStatement = new StringBuilder();
        updateStatement.append("UPDATE ").append(TABLE_PHOTO_ALBUMS)
                .append(" SET ").append(AlbumColumns.FAVORITE)
                .append(" = 1 WHERE ").append(AlbumColumns.NAME)
                .append(" = ? AND ").append(AlbumColumns.PATH)
                .append(" = ? AND ").append(AlbumColumns.ARTIST);
        if (item.mArtist != null) {
            updateStatement.append(" = ?");
        } else {
            updateStatement.append(" IS NULL");
        }
        LogUtil.d(TAG, "favorite photo album sql: " + updateStatement.toString());
        SQLiteStatement update = sDb.compileStatement(updateStatement.toString());

        sDb.beginTransaction();
        update.bindString(1, item.mName);
        update.bindString(2, item.mPath);
        if (item.mArtist != null) {
            update.bindString(3, item.mArtist);
        }
        update.execute();
        sDb.setTransactionSuccessful();
        sDb.endTransaction();

        String[] columns = new String[] {ContentColumns.ALBUM, ContentColumns.PARENT_PATH, ContentColumns.ARTIST,
                ContentColumns.NAME, ContentColumns.MIME, ContentColumns.PATH, ContentColumns.SERVER_ID,
                ContentColumns.SIZE};
        StringBuilder selections = new StringBuilder();

        selections.append(ContentColumns.ALBUM).append(" = ? AND ").append(ContentColumns.PARENT_PATH)
                .append(" = ?").append(" AND ").append(ContentColumns.ARTIST);
        String[] selectionArgs = null;

        if (item.mArtist != null) {
            selections.append(" = ?");
            selectionArgs = new String[] {item.mName, item.mPath, item.mArtist};
        } else {
            selections.append(" IS NULL");
            selectionArgs = new String[] {item.mName, item.mPath};
        }
        // Only rows whose mime contains "image" are copied, which also excludes rows with a NULL
        // mime.
        selections.append(" AND ").append(ContentColumns.MIME).append(" LIKE '%image%'");
        LogUtil.d(TAG, " photo selection from content sql: " + selections.toString());
        Cursor c = sDb.query(TABLE_CONTENT, columns, selections.toString(), selectionArgs, null, null, null);
        SQLiteStatement insertFavorite = sDb.compileStatement(SQL_INSERT_INTO_FAVORITES);
        sDb.beginTransaction();
        while (c.moveToNext()) {
            insertFavorite.bindString(1, c.getString(0));
            insertFavorite.bindString(2, c.getString(1));
            if (item.mArtist != null) {
                insertFavorite.bindString(3, c.getString(2));
            }
            insertFavorite.bindString(4, c.getString(3));
            insertFavorite.bindString(5, c.getString(4));
            insertFavorite.bindString(6, c.getString(5));
            insertFavorite.bindString(7, c.getString(6));
            insertFavorite.bindString(8, c.getString(7));
            // Photo favorites are stored with file_type 1001, the content value for photos.
            insertFavorite.bindLong(9, 1001L);
            insertFavorite.execute();
            insertFavorite.clearBindings();
        }
        sDb.setTransactionSuccessful();
        sDb.endTransaction();
    }

    /**
     * Deletes favorites by name and size, and also by mime when the item has one; each deleted row
     * fires the favorites delete triggers for content, file_structure, albums, recents and
     * pending_delete.
     */
    public void unfavoriteFile(FileMetaData item) {
        StringBuilder updateStatement = new StringBuilder();
        SQLiteStatement delete;

        // With no mime the delete ignores mime, so every favorite with that name and size is
        // removed.
        if (item.mMime == null) {
            updateStatement.append("DELETE FROM ").append(TABLE_FAVORITES)
                    .append(" WHERE ").append(FavoriteColumns.NAME)
                    .append(" = ? AND ").append(FavoriteColumns.SIZE)
                    .append(" = ?");
            delete = sDb.compileStatement(updateStatement.toString());
            sDb.beginTransaction();
            delete.bindString(1, item.mName);
            delete.bindString(2, item.mSize);
        } else {
            updateStatement.append("DELETE FROM ").append(TABLE_FAVORITES)
                    .append(" WHERE ").append(FavoriteColumns.NAME)
                    .append(" = ? AND ").append(FavoriteColumns.SIZE)
                    .append(" = ? AND ").append(FavoriteColumns.MIME)
                    .append(" = ?");
            delete = sDb.compileStatement(updateStatement.toString());
            sDb.beginTransaction();
            delete.bindString(1, item.mName);
            delete.bindString(2, item.mSize);
            delete.bindString(3, item.mMime);
        }
        // Deletion cascades only through triggers; this method writes no other table itself.
        delete.execute();
        sDb.setTransactionSuccessful();
        sDb.endTransaction();
    }

    /**
     * Clears the album flag, then deletes that album's image favorites, matched by album name,
     * parent path and artist, in a second transaction.
     */
    public void unfavoritePhotoAlbum(Album item) {
        StringBuilder updateStatement = new StringBuilder();
        updateStatement.append("UPDATE ").append(TABLE_PHOTO_ALBUMS)
                .append(" SET ").append(AlbumColumns.FAVORITE)
                .append(" = 0 WHERE ").append(AlbumColumns.NAME)
                .append(" = ? AND ").append(AlbumColumns.PATH)
                .append(" = ? AND ").append(AlbumColumns.ARTIST);
        if (item.mArtist != null) {
            updateStatement.append(" = ?");
        } else {
            updateStatement.append(" IS NULL");
        }
        SQLiteStatement update = sDb.compileStatement(updateStatement.toString());
        sDb.beginTransaction();
        update.bindString(1, item.mName);
        update.bindString(2, item.mPath);
        if (item.mArtist != null) {
            update.bindString(3, item.mArtist);
        }
        update.execute();
        sDb.setTransactionSuccessful();
        sDb.endTransaction();

        // The favorites delete triggers fire inside this second transaction and commit with it.
        sDb.beginTransaction();

        StringBuilder delete = new StringBuilder();
        delete.append("DELETE FROM ").append(TABLE_FAVORITES).append(" WHERE ").append(FavoriteColumns.ALBUM)
                .append(" = ?").append(" AND ").append(FavoriteColumns.MIME).append(" LIKE '%image%' AND ")
                .append(FavoriteColumns.PARENT_PATH).append(" = ? AND ").append(FavoriteColumns.ARTIST);
        if (item.mArtist != null) {
            delete.append(" = ?");
        } else {
            delete.append(" IS NULL");
        }
        SQLiteStatement deleteStatement = sDb.compileStatement(delete.toString());
        deleteStatement.bindString(1, item.mName);
        deleteStatement.bindString(2, item.mPath);
        if (item.mArtist != null) {
            deleteStatement.bindString(3, item.mArtist);
        }
        deleteStatement.execute();

        sDb.setTransactionSuccessful();
        sDb.endTransaction();
    }

    /**
     * Music counterpart of unfavoritePhotoAlbum: clears the album flag, then deletes its audio
     * favorites.
     */
    public void unfavoriteMusicAlbum(Album item) {
        StringBuilder updateStatement = new StringBuilder();
        updateStatement.append("UPDATE ").append(TABLE_MUSIC_ALBUMS)
                .append(" SET ").append(AlbumColumns.FAVORITE)
                .append(" = 0 WHERE ").append(AlbumColumns.NAME)
                .append(" = ? AND ").append(AlbumColumns.PATH)
                .append(" = ? AND ").append(AlbumColumns.ARTIST);
        if (item.mArtist != null) {
            updateStatement.append(" = ?");
        } else {
            updateStatement.append(" IS NULL");
        }
        SQLiteStatement update = sDb.compileStatement(updateStatement.toString());
        sDb.beginTransaction();
        update.bindString(1, item.mName);
        update.bindString(2, item.mPath);
        if (item.mArtist != null) {
            update.bindString(3, item.mArtist);
        }
        update.execute();
        sDb.setTransactionSuccessful();
        sDb.endTransaction();

        // Deleting these rows fires the music album trigger, which sets the same flag to 0 again
        // once no audio favorite is left for the album.
        sDb.beginTransaction();
        StringBuilder delete = new StringBuilder();
        delete.append("DELETE FROM ").append(TABLE_FAVORITES).append(" WHERE ").append(FavoriteColumns.ALBUM)
                .append(" = ?").append(" AND ").append(FavoriteColumns.MIME).append(" LIKE '%audio%' AND ")
                .append(FavoriteColumns.PARENT_PATH).append(" = ? AND ").append(FavoriteColumns.ARTIST);
        if (item.mArtist != null) {
            delete.append(" = ?");
        } else {
            delete.append(" IS NULL");
        }
        SQLiteStatement deleteStatement = sDb.compileStatement(delete.toString());
        deleteStatement.bindString(1, item.mName);
        deleteStatement.bindString(2, item.mPath);
        if (item.mArtist != null) {
            deleteStatement.bindString(3, item.mArtist);
        }
        deleteStatement.execute();

        sDb.setTransactionSuccessful();
        sDb.endTransaction();
    }

    /**
     * Favorites still waiting for download (downloaded = 0); columns are album, artist, name,
     * mime, server id, size and file type in that order.
     */
    public Cursor getFileToDownload() {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ").append(FavoriteColumns.ALBUM).append(", ").append(FavoriteColumns.ARTIST)
                .append(", ").append(FavoriteColumns.NAME).append(", ").append(FavoriteColumns.MIME)
                .append(", ").append(FavoriteColumns.SERVER_ID).append(", ").append(FavoriteColumns.SIZE)
                .append(", ").append(FavoriteColumns.FILE_TYPE).append(" FROM ").append(TABLE_FAVORITES)
                .append(" WHERE ").append(FavoriteColumns.DOWNLOADED).append(" = ").append(0);

        return sDb.rawQuery(sb.toString(), null);
    }

    /**
     * Marks a favorite downloaded and records where the copy lives; rows are matched by server id
     * and size, plus mime when the item has one.
     */
    public void fileDownloaded(Favorite item) {
        ContentValues cv = new ContentValues();
        cv.put(FavoriteColumns.DOWNLOADED, 1);
        cv.put(FavoriteColumns.LOCAL_PATH, item.mLocalPath);
        if (item.mMime == null) {
            sDb.update(TABLE_FAVORITES, cv, FavoriteColumns.SERVER_ID + " = ?" + " AND " + FavoriteColumns.SIZE + " = ?",
                    new String[] {item.mServerId, item.mSize});
        } else {
            sDb.update(TABLE_FAVORITES, cv, FavoriteColumns.SERVER_ID + " = ?" + " AND " + FavoriteColumns.MIME
                    + " = ?" + " AND " + FavoriteColumns.SIZE + " = ?", new String[] {item.mServerId,
                    item.mMime, item.mSize});
        }
    }

    /**
     * Every favorite with not-yet-downloaded rows (0) listed before downloaded ones (1); mime is
     * column 4 and size column 7.
     */
    public Cursor getFavorites() {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ").append(BaseColumns._ID).append(", ").append(FavoriteColumns.ALBUM).append(", ")
                .append(FavoriteColumns.ARTIST).append(", ").append(FavoriteColumns.NAME).append(", ")
                .append(FavoriteColumns.MIME).append(", ").append(FavoriteColumns.SERVER_ID).append(", ")
                .append(FavoriteColumns.PATH).append(", ").append(FavoriteColumns.SIZE).append(",")
                .append(FavoriteColumns.DOWNLOADED).append(", ").append(FavoriteColumns.LOCAL_PATH).append(", ")
                .append(FavoriteColumns.FILE_TYPE).append(" FROM ").append(TABLE_FAVORITES).append(" ORDER BY ")
                .append(FavoriteColumns.DOWNLOADED).append(" ASC");

        return sDb.rawQuery(sb.toString(), null);
    }

    /**
     * The ten downloaded favorites with the highest _id; AUTOINCREMENT ids only grow, so these are
     * the most recently inserted ones.
     */
    public Cursor getTenFavorites() {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ").append(BaseColumns._ID).append(", ").append(FavoriteColumns.ALBUM).append(", ")
                .append(FavoriteColumns.ARTIST).append(", ").append(FavoriteColumns.NAME).append(", ")
                .append(FavoriteColumns.MIME).append(", ").append(FavoriteColumns.SERVER_ID).append(", ")
                .append(FavoriteColumns.PATH).append(", ").append(FavoriteColumns.SIZE).append(",")
                .append(FavoriteColumns.DOWNLOADED).append(", ").append(FavoriteColumns.LOCAL_PATH).append(", ")
                .append(FavoriteColumns.FILE_TYPE).append(" FROM ").append(TABLE_FAVORITES).append(" WHERE ")
                .append(FavoriteColumns.DOWNLOADED).append(" = 1 ").append(" ORDER BY ").append(BaseColumns._ID)
                .append(" DESC LIMIT 10");

        return sDb.rawQuery(sb.toString(), null);
    }

    /**
     * Sets favorite = 1 on content rows whose mime and size match any favorite, committing every
     * 25 updates: 60 favorites commit after 25, 50 and then the last 10.
     */
    public void updateFavorites() {
        Cursor cursor = getFavorites();
        String query = "UPDATE " + TABLE_CONTENT + " SET " + ContentColumns.FAVORITE + " = 1 WHERE "
                + ContentColumns.MIME + " = ? AND " + ContentColumns.SIZE + " = ?";
        SQLiteStatement update = sDb.compileStatement(query);
        sDb.beginTransaction();
        int counter = 0;
        while (cursor.moveToNext()) {
            update.bindString(1, cursor.getString(4));
            // Cursor columns 4 and 7 are the favorite's mime and size, following the projection of
            // getFavorites.
            update.bindLong(2, cursor.getLong(7));
            update.execute();
            update.clearBindings();
            counter++;
            // After 25 updates the batch is committed and a new transaction is begun for the next
            // group.
            if (counter == 25) {
                counter = 0;
                sDb.setTransactionSuccessful();
                sDb.endTransaction();
                sDb.beginTransaction();
            }
        }
        // When the count is an exact multiple of 25, the last transaction holds no updates and is
        // simply ended.
        if (counter > 0) {
            sDb.setTransactionSuccessful();
        }
        sDb.endTransaction();
        cursor.close();
    }

    /**
     * Returns the local path of the first favorite with the item's server id, or null when there
     * is none or the file is not downloaded.
     */
    public String getFavoriteLocalPath(FileMetaData item) {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ").append(FavoriteColumns.LOCAL_PATH).append(" FROM ").append(TABLE_FAVORITES)
                .append(" WHERE ").append(FavoriteColumns.SERVER_ID).append(" = ?");
        Cursor c = sDb.rawQuery(sb.toString(), new String[] {item.mServerId});
        String localPath = null;
        if (c.getCount() > 0) {
            c.moveToNext();
            localPath = c.getString(0);
        }
        c.close();
        return localPath;
    }

    /**
     * Builds a highlight of category recent from the recents row with the latest access_time, or
     * returns null when recents is empty.
     */
    public Highlight getMostRecentFile() {
        Highlight highlight = null;
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ").append(RecentColumns.ALBUM).append(", ").append(RecentColumns.ARTIST)
                .append(", ").append(RecentColumns.NAME).append(" , ").append(RecentColumns.MIME)
                .append(", ").append(RecentColumns.PATH).append(", ").append(RecentColumns.TYPE)
                .append(", ").append(RecentColumns.SERVER_ID).append(", ").append(RecentColumns.SIZE)
                .append(", ").append(RecentColumns.FILE_TYPE).append(", ")
                .append(RecentColumns.LAST_KNOWN_POSITION).append(" FROM ").append(TABLE_RECENTS)
                .append(" ORDER BY ").append(RecentColumns.ACCESS_TIME).append(" DESC LIMIT 1");
        Cursor c = sDb.rawQuery(sb.toString(), null);
        if (c.getCount() > 0) {
            c.moveToNext();
            highlight = new Highlight();
            highlight.mCategory = Highlight.Category.recent;
            highlight.mAlbum = c.getString(0);
            highlight.mArtist = c.getString(1);
            highlight.mName = c.getString(2);
            highlight.mMime = c.getString(3);
            highlight.mPath = c.getString(4);
            highlight.mType = c.getInt(5);
            highlight.mServerId = c.getString(6);
            highlight.mSize = c.getString(7);
            highlight.mFileType = c.getInt(8);
            highlight.mLastKnownPosition = c.getLong(9);
        }
        return highlight;
    }

    /**
     * filterCategory 0 to 4 selects photos, music, videos, documents or favorites; any other value
     * returns every category, always newest access first.
     */
    public Cursor getMostRecentPreviews(int filterCategory) {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ").append(BaseColumns._ID).append(", ").append(RecentColumns.ALBUM).append(", ")
                .append(RecentColumns.ARTIST).append(", ").append(RecentColumns.NAME).append(" , ")
                .append(RecentColumns.MIME).append(", ").append(RecentColumns.PATH).append(", ")
                .append(RecentColumns.TYPE).append(", ").append(RecentColumns.SERVER_ID).append(", ")
                .append(RecentColumns.SIZE).append(", ").append(RecentColumns.FILE_TYPE).append(", ")
                .append(RecentColumns.LAST_KNOWN_POSITION).append(", ").append(RecentColumns.CATEGORY)
                .append(" FROM ").append(TABLE_RECENTS);
        switch (filterCategory) {
        case 0:
            sb.append(" WHERE ");
            sb.append(RecentColumns.CATEGORY).append(" = ").append("'").append("photos").append("'");
            break;
        case 1:
            sb.append(" WHERE ");
            sb.append(RecentColumns.CATEGORY).append(" = ").append("'").append("music").append("'");
            break;
        case 2:
            sb.append(" WHERE ");
            sb.append(RecentColumns.CATEGORY).append(" = ").append("'").append("videos").append("'");
            break;
        case 3:
            sb.append(" WHERE ");
            sb.append(RecentColumns.CATEGORY).append(" = ").append("'").append("documents").append("'");
            break;
        case 4:
            sb.append(" WHERE ");
            sb.append(RecentColumns.CATEGORY).append(" = ").append("'").append("favorites").append("'");
            break;
        default:
            break;
        }
        sb.append(" ORDER BY ").append(RecentColumns.ACCESS_TIME).append(" DESC");
        return sDb.rawQuery(sb.toString(), null);
    }

    /**
     * Returns the first file_structure row whose sync_type is 'infinite drive', or null when none
     * exists; getRootDirectory uses this to decide its result.
     */
    public FileStructure getInfiniteFolder() {
        FileStructure file = null;
        StringBuilder getInifiteFolder = new StringBuilder();
        getInifiteFolder.append("SELECT ").append(FileStructureColumns.NAME).append(", ")
                .append(FileStructureColumns.MIME).append(", ").append(FileStructureColumns.PATH)
                .append(", ").append(FileStructureColumns.TYPE).append(", ")
                .append(FileStructureColumns.SERVER_ID).append(", ").append(FileStructureColumns.SIZE)
                .append(", ").append(FileStructureColumns.MIRRORED).append(", ")
                .append(FileStructureColumns.ORIGIN_DEVICE).append(", ")
                .append(FileStructureColumns.SYNC_TYPE).append(" FROM ").append(TABLE_FILE_STRUCTURE);
        getInifiteFolder.append(" WHERE ").append(FileStructureColumns.SYNC_TYPE).append(" = ?");

        Cursor c = sDb.rawQuery(getInifiteFolder.toString(),
                new String[] {"infinite drive"});
        if (c.getCount() > 0) {
            c.moveToFirst();
            file = new FileStructure();
            file.mName = c.getString(0);
            file.mMime = c.getString(1);
            file.mPath = c.getString(2);
            file.mType = c.getInt(3);
            file.mServerId = c.getString(4);
            file.mSize = c.getString(5);
            file.mMirrored = c.getInt(6) == 1 ? true : false;
            file.mOriginDevice = c.getString(7);
            file.mSyncType = c.getString(8);

        }
        return file;
    }

    // Returns the root directory: either the infinite folder alone, the
    // entries stored under "/", or null
    public List<FileStructure> getRootDirectory() {
        ArrayList<FileStructure> files = null;

        // An infinite drive row, when present, becomes the whole root listing and the "/" query is
        // not run.
        FileStructure infiniteFolder = getInfiniteFolder();
        LogUtil.d(TAG, "we got an inifinite folder???? " + infiniteFolder);
        if (infiniteFolder == null) {
            StringBuilder content = new StringBuilder();
            content.append("SELECT ").append(ContentColumns.NAME).append(", ")
                    .append(ContentColumns.MIME).append(", ").append(ContentColumns.PATH)
                    .append(", ").append(ContentColumns.TYPE).append(", ")
                    .append(ContentColumns.SERVER_ID).append(", ").append(ContentColumns.SIZE)
                    .append(", ").append(ContentColumns.FAVORITE).append(", ")
                    .append(ContentColumns.MIRRORED).append(", ")
                    .append(FileStructureColumns.ORIGIN_DEVICE).append(", ")
                    .append(FileStructureColumns.SYNC_TYPE).append(", ")
                    .append(FileStructureColumns.IS_UPLOADED).append(", ")
                    .append(FileStructureColumns.PENDING_LOCAL)
                    .append(" FROM ").append(TABLE_FILE_STRUCTURE);

            content.append(" WHERE ").append(ContentColumns.PARENT_PATH).append(" = ?")
                    .append(" ORDER BY ").append(FileStructureColumns.NAME)
                    .append(" COLLATE NOCASE ").append(" ASC");

            // Lists rows stored directly under "/", ordered by name without case; files stays null
            // when there are none.
            Cursor regularfolderCursor = sDb.rawQuery(content.toString(), new String[] {"/"});

            if (regularfolderCursor.getCount() > 0) {
                files = new ArrayList<FileStructure>();

                while (regularfolderCursor.moveToNext()) {
                    FileStructure item = new FileStructure();
                    item.mName = regularfolderCursor.getString(0);
                    item.mMime = regularfolderCursor.getString(1);
                    item.mPath = regularfolderCursor.getString(2);
                    item.mType = regularfolderCursor.getInt(3);
                    item.mServerId = regularfolderCursor.getString(4);
                    item.mSize = regularfolderCursor.getString(5);
                    item.mIsFavorite = regularfolderCursor.getInt(6) == 1 ? true : false;
                    item.mMirrored = regularfolderCursor.getInt(7) == 1 ? true : false;
                    item.mOriginDevice = regularfolderCursor.getString(8);
                    item.mSyncType = regularfolderCursor.getString(9);
                    item.mbUploaded = regularfolderCursor.getInt(10) == 1 ? true : false;
                    item.mLocalSource = regularfolderCursor.getString(11);
                    files.add(item);
                }
            }

            if (regularfolderCursor != null) {
                regularfolderCursor.close();
            }
        } else {
            // The root is then a one-element list holding only the infinite drive entry.
            files = new ArrayList<FileStructure>();
            files.add(infiniteFolder);
        }
        return files;

    }

    /**
     * True when any file_structure row has sync_type 'backup' or 'sync', the condition for showing
     * the mirrored folders entry.
     */
    public boolean shouldCreateMirroredFolder() {
        StringBuilder sb = new StringBuilder();

        // Query by sync type to the file structure table
        sb.append("SELECT ").append(FileStructureColumns.SYNC_TYPE).append(" FROM ").append(TABLE_FILE_STRUCTURE)
                .append(" WHERE ").append(FileStructureColumns.SYNC_TYPE).append(" = ? OR ")
                .append(FileStructureColumns.SYNC_TYPE).append(" = ?");
        Cursor c = sDb.rawQuery(sb.toString(), new String[] {"backup", "sync"});
        return c.getCount() > 0;
    }

    /**
     * Top-level drive listing: rows under "/" or "/Lorlador Infinite Drive" that are not backup,
     * sync or infinite drive entries. A synthetic "Mirrored Folders" folder with sync_type "fake"
     * is appended, unsorted, when mirrored rows exist and hiding is off.
     */
    public List<FileStructure> buildInfiniteDriveContent(boolean shouldHideMirroredFolder) {
        LogUtil.d(TAG, "Should we hide the mirrored folder? " + shouldHideMirroredFolder);
        ArrayList<FileStructure> files = new ArrayList<FileStructure>();
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ").append(ContentColumns.NAME).append(", ")
                .append(ContentColumns.MIME).append(", ")
                .append(ContentColumns.PATH).append(", ")
                .append(ContentColumns.TYPE).append(", ")
                .append(ContentColumns.SERVER_ID).append(", ")
                .append(ContentColumns.SIZE).append(", ")
                .append(ContentColumns.FAVORITE).append(", ")
                .append(ContentColumns.MIRRORED).append(", ")
                .append(FileStructureColumns.ORIGIN_DEVICE).append(", ")
                .append(FileStructureColumns.SYNC_TYPE).append(", ")
                .append(FileStructureColumns.IS_UPLOADED).append(", ")
                .append(FileStructureColumns.PENDING_LOCAL)
                .append(" FROM ").append(TABLE_FILE_STRUCTURE);

        sb.append(" WHERE (");
        // Entries may sit either under "/" or under "/Lorlador Infinite Drive"

        sb.append(ContentColumns.PARENT_PATH).append(" = ? OR ").append(ContentColumns.PARENT_PATH).append(" = ?");
        sb.append(") AND (");
        // The NULL branch is needed because a NULL sync_type makes each != comparison NULL, which
        // would otherwise drop rows without a sync type.
        sb.append("(").append(FileStructureColumns.SYNC_TYPE).append(" != ? AND ")
                .append(FileStructureColumns.SYNC_TYPE).append(" != ? AND ")
                .append(FileStructureColumns.SYNC_TYPE).append(" != ?");
        sb.append(") OR ").append(FileStructureColumns.SYNC_TYPE).append(" IS NULL)");

        // Sorted by type descending and then name without case, so rows with the higher type value
        // come first.
        sb.append(" ORDER BY ").append(ContentColumns.TYPE)
                .append(" DESC, ").append(ContentColumns.NAME)
                .append(" COLLATE NOCASE ").append(" ASC");

        Cursor infiniteDriveContentCursor = sDb.rawQuery(sb.toString(),
                new String[] {"/", "/Lorlador Infinite Drive",
                        "backup", "sync", "infinite drive"});

        while (infiniteDriveContentCursor.moveToNext()) {
            FileStructure item = new FileStructure();
            item.mName = infiniteDriveContentCursor.getString(0);
            item.mMime = infiniteDriveContentCursor.getString(1);
            item.mPath = infiniteDriveContentCursor.getString(2);
            item.mType = infiniteDriveContentCursor.getInt(3);
            item.mServerId = infiniteDriveContentCursor.getString(4);
            item.mSize = infiniteDriveContentCursor.getString(5);
            item.mIsFavorite = infiniteDriveContentCursor.getInt(6) == 1 ? true : false;
            item.mMirrored = infiniteDriveContentCursor.getInt(7) == 1 ? true : false;
            item.mOriginDevice = infiniteDriveContentCursor.getString(8);
            item.mSyncType = infiniteDriveContentCursor.getString(9);
            item.mbUploaded = infiniteDriveContentCursor.getInt(10) == 1 ? true : false;
            item.mLocalSource = infiniteDriveContentCursor.getString(11);
            files.add(item);

        }
        if (infiniteDriveContentCursor != null) {
            infiniteDriveContentCursor.close();
        }

        // The mirrored-folders check runs only when hiding is off.
        if (shouldHideMirroredFolder ? false : shouldCreateMirroredFolder()) {
            FileStructure mirroredFolders = new FileStructure();
            mirroredFolders.mName = "Mirrored Folders";
            mirroredFolders.mType = 1;
            mirroredFolders.mSyncType = "fake";
            files.add(mirroredFolders);
        }
        return files;
    }

    /**
     * Returns one synthetic folder per distinct origin_device among backup and sync rows, each
     * typed as a folder with sync_type "fake".
     */
    public List<FileStructure> getDevices() {

        ArrayList<FileStructure> files = new ArrayList<FileStructure>();
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ").append(FileStructureColumns.ORIGIN_DEVICE).append(" FROM ").append(TABLE_FILE_STRUCTURE)
                .append(" WHERE ").append(FileStructureColumns.SYNC_TYPE).append(" = ? OR ")
                .append(FileStructureColumns.SYNC_TYPE).append(" = ? GROUP BY ")
                .append(FileStructureColumns.ORIGIN_DEVICE);
        Cursor c = sDb.rawQuery(sb.toString(), new String[] {"backup", "sync"});

        while (c.moveToNext()) {
            FileStructure item = new FileStructure();
            String devicename = c.getString(0);
            // A NULL or empty device name is shown as "NO DEVICE NAME"; NULL and "" are separate
            // groups, so both can appear.
            if (devicename != null && !devicename.equals("")) {
                item.mName = devicename;
            } else {
                item.mName = "NO DEVICE NAME";
            }
            item.mType = 1;
            item.mSyncType = "fake";
            files.add(item);
        }
        if (c != null) {
            c.close();
        }
        return files;
    }

    /**
     * Lists sync and backup rows of one origin device by name; a null device selects rows whose
     * origin_device IS NULL.
     */
    public List<FileStructure> getFolderForDevice(String device) {

        LogUtil.d(TAG, "Get folders for device: " + device);
        ArrayList<FileStructure> files = new ArrayList<FileStructure>();
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ").append(FileStructureColumns.NAME).append(", ")
                .append(FileStructureColumns.MIME).append(", ")
                .append(FileStructureColumns.PATH).append(", ")
                .append(FileStructureColumns.TYPE).append(", ")
                .append(FileStructureColumns.SERVER_ID).append(", ")
                .append(FileStructureColumns.SIZE).append(", ")
                .append(FileStructureColumns.ORIGIN_DEVICE).append(", ")
                .append(FileStructureColumns.MIRRORED).append(", ")
                .append(FileStructureColumns.SYNC_TYPE).append(" FROM ")
                .append(TABLE_FILE_STRUCTURE);

        sb.append(" WHERE ");
        sb.append("(").append(FileStructureColumns.SYNC_TYPE).append(" = ? OR ")
                .append(FileStructureColumns.SYNC_TYPE).append(" = ?").append(") AND ");
        String[] args = null;
        sb.append(FileStructureColumns.ORIGIN_DEVICE);
        // args follow placeholder order: the two sync types first, then the device when given.
        if (device != null) {
            sb.append(" = ? ");
            args = new String[] {"sync", "backup", device};
        } else {
            args = new String[] {"sync", "backup"};
            sb.append(" IS NULL ");
        }
        sb.append(" ORDER BY ").append(FileStructureColumns.NAME).append(" COLLATE NOCASE ").append(" ASC");

        Cursor folder = sDb.rawQuery(sb.toString(), args);
        while (folder.moveToNext()) {
            FileStructure item = new FileStructure();
            item.mName = folder.getString(0);
            item.mMime = folder.getString(1);
            item.mPath = folder.getString(2);
            item.mType = folder.getInt(3);
            item.mServerId = folder.getString(4);
            item.mSize = folder.getString(5);
            item.mOriginDevice = folder.getString(6);
            item.mMirrored = folder.getInt(7) == 1 ? true : false;
            item.mSyncType = folder.getString(8);
            files.add(item);
        }
        if (folder != null) {
            folder.close();
        }
        return files;
    }

    /**
     * Children of one parent path whose path contains the given text anywhere, folders first by
     * type and then by name; a null parent means the root "/".
     */
    public Cursor getFileStructure(String parentPath, String path) {
        StringBuilder content = new StringBuilder();
        content.append("SELECT ").append(BaseColumns._ID).append(", ")
                .append(FileStructureColumns.ALBUM).append(", ")
                .append(FileStructureColumns.ARTIST).append(", ")
                .append(FileStructureColumns.NAME).append(", ")
                .append(FileStructureColumns.MIME).append(", ")
                .append(FileStructureColumns.PATH).append(", ")
                .append(FileStructureColumns.TYPE).append(", ")
                .append(FileStructureColumns.SERVER_ID).append(", ")
                .append(FileStructureColumns.SIZE).append(", ")
                .append(FileStructureColumns.SYNC_TYPE).append(", ")
                .append(FileStructureColumns.IS_DELETING).append(", ")
                .append(FileStructureColumns.FAVORITE).append(", ")
                .append(FileStructureColumns.MIRRORED).append(", ")
                .append(FileStructureColumns.IS_UPLOADED).append(", ")
                .append(FileStructureColumns.PENDING_LOCAL)
                .append(" FROM ").append(TABLE_FILE_STRUCTURE);
        if (parentPath == null) {
            parentPath = "/";
        }
        content.append(" WHERE ").append(FileStructureColumns.PARENT_PATH)
                .append(" = ?").append(" AND ")
                .append(FileStructureColumns.PATH).append(" LIKE ?");
        content.append(" ORDER BY ").append(FileStructureColumns.TYPE).append(" DESC, ")
                .append(FileStructureColumns.NAME).append(" COLLATE NOCASE ").append(" ASC");

        // The path is wrapped in % on both sides, so it matches as a substring, not only as a
        // prefix.
        return sDb.rawQuery(content.toString(), new String[] {parentPath, "%" + path + "%"});
    }

    /**
     * Queues an upload only if no row exists yet for that local path, account, mode and, when
     * given, destination; no absolute parent path is passed on.
     */
    public void isPendingUpload(String name, String localPath, String destPath, String account, boolean autoUpload) {
        StringBuilder sb = new StringBuilder();
        sb.append(PendingUploadColumns.LOCAL_PATH).append(" = ? AND ")
                .append(PendingUploadColumns.ACCOUNT).append(" = ?").append(" AND ")
                .append(PendingUploadColumns.AUTO_UPLOAD).append(" = ?");
        String[] args = null;
        if (destPath != null) {
            sb.append(" AND ").append(PendingUploadColumns.DESTINATION_PATH).append(" = ?");
            args = new String[] {localPath, account, autoUpload ? "1" : "0", destPath};
        } else {
            args = new String[] {localPath, account, autoUpload ? "1" : "0"};
        }
        Cursor c = sDb.query(TABLE_PENDING_UPLOAD, new String[] {}, sb.toString(), args, null, null, null, null);

        // Only an empty result queues; existing rows are left as they are, whether uploaded or
        // pending.
        if (c.getCount() == 0) {
            queueForUpload(name, localPath, destPath, account, autoUpload, null);
        }

        c.close();
    }

    /**
     * Inserts or resets a pending_upload row, then, for manual uploads, writes a placeholder
     * file_structure row so the file shows in its destination folder before the upload finishes.
     */
    public void queueForUpload(String name, String localPath, String destPath, String account, boolean autoUpload, String absolutepath) {
        SQLiteStatement insert = sDb.compileStatement(SQL_INSERT_INTO_PENDING_UPLAOD);
        sDb.beginTransaction();
        if (name != null) {
            insert.bindString(1, name);
        }
        insert.bindString(2, localPath);

        if (destPath != null) {
            insert.bindString(3, destPath);
        }
        // New rows start as not uploaded with timeuploaded -1, which places them in the first age
        // bucket of getUploadCursorWithIDForAccount.
        insert.bindLong(4, 0);
        insert.bindString(5, account);
        insert.bindLong(6, autoUpload ? 1 : 0);
        insert.bindLong(7, -1);
        // A missing absolute path is stored as an empty string.
        insert.bindString(8, absolutepath == null ? "" : absolutepath);
        insert.execute();
        sDb.setTransactionSuccessful();
        sDb.endTransaction();

        // Auto uploads get no placeholder; only manual uploads appear in the folder listing while
        // pending.
        if (!autoUpload) {
            FileMetaData fmd = new FileMetaData();
            fmd.mName = name;
            fmd.mPath = destPath + name;
            String path = destPath;
            // Example: destPath "/Photos/2020/" splits into "", "Photos", "2020", and removing
            // "/Photos" gives "/2020/"; "/Photos/" splits into two parts because trailing empty
            // strings are dropped.
            String[] folder = path.split("/");
            String parentPath;
            // With two or fewer parts and an absolute path, the parent becomes that absolute path
            // plus a separator.
            if (folder.length <= 2 && absolutepath != null) {
                parentPath = absolutepath + File.separator;
            } else {
                // Otherwise the first path segment is removed, and a given absolute path that
                // differs from the result replaces it, with a separator appended.
                parentPath = path.replace("/" + folder[1], "");
                if (absolutepath != null && !parentPath.equals(absolutepath)) {
                    parentPath = absolutepath + File.separator;
                }
            }
            // refreshTime -1 keeps the placeholder out of deleteFileStructureAfter, and bUploaded
            // false makes insertFileStructure drop the trailing separator from the parent path.
            insertFileStructure(fmd, parentPath, -1, false, localPath);
        }

    }

    /**
     * Marks the matching queue row uploaded with its completion time, then deletes the local file
     * when its path lies under an aquery/temp directory.
     */
    public void uploadComplete(String name, String localPath, String destPath, String account, boolean autoUpload, long time) {
        ContentValues cv = new ContentValues();
        cv.put(PendingUploadColumns.UPLOADED, 1);
        cv.put(PendingUploadColumns.UPLOADED_TIME, time);

        StringBuilder sb = new StringBuilder();
        sb.append(PendingUploadColumns.NAME).append(" = ? AND ")
                .append(PendingUploadColumns.LOCAL_PATH).append(" = ? AND ")
                .append(PendingUploadColumns.ACCOUNT).append(" = ?");
        sb.append(" AND ").append(PendingUploadColumns.AUTO_UPLOAD).append(" = ?");
        String[] args = null;
        // A null destination must be matched with IS NULL, because "= ?" never matches a NULL
        // column.
        if (destPath != null) {
            sb.append(" AND ").append(PendingUploadColumns.DESTINATION_PATH).append(" = ?");
            args = new String[] {name, localPath, account, autoUpload ? "1" : "0", destPath};
        } else {
            sb.append(" AND ").append(PendingUploadColumns.DESTINATION_PATH).append(" IS NULL");
            args = new String[] {name, localPath, account, autoUpload ? "1" : "0"};
        }
        sDb.update(TABLE_PENDING_UPLOAD, cv, sb.toString(), args);

        if (localPath.contains("aquery/temp")) {
            File file = new File(localPath);
            if (file != null && file.exists()) {
                file.delete();
            }
        }

    }

    /**
     * Pending rows (uploaded = 0) for one account and mode, with name, local path, destination and
     * absolute parent path.
     */
    public Cursor getUploadCursorForAccount(String account, boolean autoUpload) {
        return sDb.query(TABLE_PENDING_UPLOAD, new String[] {PendingUploadColumns.NAME,
                PendingUploadColumns.LOCAL_PATH, PendingUploadColumns.DESTINATION_PATH,PendingUploadColumns.
                ABSOLUTE_PARENT_PATH},
                PendingUploadColumns.UPLOADED
                        + " = 0 AND "
                        + PendingUploadColumns.AUTO_UPLOAD + " = ? AND " + PendingUploadColumns.ACCOUNT + " = ?",
                new String[] {autoUpload ? "1" : "0", account}, null, null, null);
    }
    /**
     * Upload history in four age buckets based on timeuploaded in milliseconds. 0 is the last 24 hours plus rows still at -1. 1 is 1 to 7 days, 2 is 7 to 30 days,
     * and 3 is older than 30 days down to 0. Lower bounds are inclusive and upper bounds
     * exclusive, so a row lands in one bucket only. Any other GroupId returns null. Pending rows
     * sort first (uploaded ASC).
     */
    public Cursor getUploadCursorWithIDForAccount(String account, boolean autoUpload,int GroupId) {
        Cursor c=null;
        // Example: an upload finished three days ago has timeuploaded of now minus 259,200,000 ms,
        // at least lastweek and below last24hour, so it is in group 1.
        long currenttime = System.currentTimeMillis();
        long last24hour = currenttime - DateUtils.DAY_IN_MILLIS;
        long lastweek = currenttime - DateUtils.DAY_IN_MILLIS*7;
        long lastmonth = currenttime - DateUtils.DAY_IN_MILLIS*30;
        switch (GroupId) {
            case 0:
                c = sDb.query(TABLE_PENDING_UPLOAD, new String[] {PendingUploadColumns._ID,PendingUploadColumns.NAME,
                                PendingUploadColumns.LOCAL_PATH, PendingUploadColumns.DESTINATION_PATH,
                                PendingUploadColumns.UPLOADED,PendingUploadColumns.UPLOADED_TIME,
                                PendingUploadColumns.ABSOLUTE_PARENT_PATH},
                        PendingUploadColumns.AUTO_UPLOAD + " = ? AND " +
                                "(" + PendingUploadColumns.UPLOADED_TIME + " >= ? OR " + PendingUploadColumns.UPLOADED_TIME + " == " + Long.toString
                                (-1) + " ) AND "
                                + PendingUploadColumns.ACCOUNT + " = ?",
                        new String[] {autoUpload ? "1" : "0", Long.toString(last24hour), account}, null, null, PendingUploadColumns.UPLOADED + "  ASC");
                break;
            case 1:
                c = sDb.query(TABLE_PENDING_UPLOAD, new String[] {PendingUploadColumns._ID,PendingUploadColumns.NAME,
                                PendingUploadColumns.LOCAL_PATH, PendingUploadColumns.DESTINATION_PATH,
                                PendingUploadColumns.UPLOADED,PendingUploadColumns.UPLOADED_TIME,
                                PendingUploadColumns.ABSOLUTE_PARENT_PATH},
                        PendingUploadColumns.AUTO_UPLOAD + " = ? AND " +
                                "" + PendingUploadColumns.UPLOADED_TIME + " >= ? AND " +PendingUploadColumns.UPLOADED_TIME + " < ? AND "
                                + PendingUploadColumns.ACCOUNT + " = ?",
                        new String[] {autoUpload ? "1" : "0", Long.toString(lastweek),Long.toString(last24hour), account}, null, null, PendingUploadColumns.UPLOADED + "  ASC");
                break;
            case 2:
                c = sDb.query(TABLE_PENDING_UPLOAD, new String[] {PendingUploadColumns._ID,PendingUploadColumns.NAME,
                                PendingUploadColumns.LOCAL_PATH, PendingUploadColumns.DESTINATION_PATH,
                                PendingUploadColumns.UPLOADED,PendingUploadColumns.UPLOADED_TIME,
                                PendingUploadColumns.ABSOLUTE_PARENT_PATH},
                        PendingUploadColumns.AUTO_UPLOAD + " = ? AND " +
                                "" + PendingUploadColumns.UPLOADED_TIME + " >= ? AND " + PendingUploadColumns.UPLOADED_TIME + " < ? AND "
                                + PendingUploadColumns.ACCOUNT + " = ?",
                        new String[] {autoUpload ? "1" : "0", Long.toString(lastmonth),Long.toString(lastweek), account}, null, null, PendingUploadColumns.UPLOADED + "  ASC");
                break;
            case 3:
                c = sDb.query(TABLE_PENDING_UPLOAD, new String[] {PendingUploadColumns._ID,PendingUploadColumns.NAME,
                                PendingUploadColumns.LOCAL_PATH, PendingUploadColumns.DESTINATION_PATH,
                                PendingUploadColumns.UPLOADED,PendingUploadColumns.UPLOADED_TIME,
                                PendingUploadColumns.ABSOLUTE_PARENT_PATH},
                        PendingUploadColumns.AUTO_UPLOAD + " = ? AND " +
                                "" + PendingUploadColumns.UPLOADED_TIME + " < ? AND " + PendingUploadColumns.UPLOADED_TIME + " >= ? AND "
                                + PendingUploadColumns.ACCOUNT + " = ?",
                        new String[] {autoUpload ? "1" : "0", Long.toString(lastmonth), "0", account}, null, null, PendingUploadColumns.UPLOADED + "  ASC");
                break;
            default:
                break;
        }
        return c;
    }
    /**
     * Counts the rows of one age group; a group id outside 0 to 3 yields a null cursor and a count
     * of 0.
     */
    public int getCountUploadCursorWithIDForAccount(String account, boolean autoUpload,int GroupId) {
        int count=0;
        Cursor c=getUploadCursorWithIDForAccount(account,autoUpload,GroupId);
        if (c==null)
        {
            count=0;
        }
        else {
            count=c.getCount();
            c.close();
        }
        return count;
    }
    /**
     * Removes only finished uploads of one account and mode; pending rows are kept.
     */
    public void clearUploadHistory(String account, boolean autoUpload) {
        sDb.delete(TABLE_PENDING_UPLOAD, PendingUploadColumns.UPLOADED + " = 1 AND "
                + PendingUploadColumns.ACCOUNT + " = ?" + " AND " + PendingUploadColumns.AUTO_UPLOAD + " = ?", new String[] {
                account, autoUpload ? "1" : "0"});
    }

    public Cursor getUploadWithNoAccount(boolean autoUpload) {
        return sDb.query(TABLE_PENDING_UPLOAD, new String[] {PendingUploadColumns.NAME,
                PendingUploadColumns.LOCAL_PATH, PendingUploadColumns.DESTINATION_PATH},
                PendingUploadColumns.AUTO_UPLOAD + " = " + (autoUpload ? "1 " : "0 ") + " AND "
                        + PendingUploadColumns.ACCOUNT + " is NULL OR " + PendingUploadColumns.ACCOUNT + " = ''", null, null, null,
                null);
    }

    /**
     * Returns the first pending row for the account and mode, or null; there is no ORDER BY, so
     * "next" is whichever row SQLite returns first.
     */
    public FileToUpload getNextPendingUploadForAccount(String account, boolean autoUpload) {
        FileToUpload file = null;
        Cursor c = sDb.query(TABLE_PENDING_UPLOAD, new String[] {PendingUploadColumns.NAME,
                PendingUploadColumns.LOCAL_PATH, PendingUploadColumns.DESTINATION_PATH},
                PendingUploadColumns.UPLOADED
                        + " = 0 AND "
                        + PendingUploadColumns.AUTO_UPLOAD + " = ? AND " + PendingUploadColumns.ACCOUNT + " = ?",
                new String[] {autoUpload ? "1" : "0", account}, null, null, null);
        if (c.getCount() > 0) {
            c.moveToFirst();
            file = new FileToUpload();
            file.mName = c.getString(0);
            file.mSourcePath = c.getString(1);
            file.mDestinationPath = c.getString(2);
        }
        c.close();

        return file;
    }

    /**
     * Pending rows for one account and mode that target exactly one destination path.
     */
    public Cursor getPendingUploadForAccount(String account, String destination_path, boolean autoUpload) {
        return sDb.query(TABLE_PENDING_UPLOAD, new String[] {PendingUploadColumns.NAME,
                PendingUploadColumns.LOCAL_PATH, PendingUploadColumns.DESTINATION_PATH},
                PendingUploadColumns.UPLOADED
                        + " = 0 AND "
                        + PendingUploadColumns.AUTO_UPLOAD + " = ? AND " + PendingUploadColumns.ACCOUNT
                        + " = ? AND " + PendingUploadColumns.DESTINATION_PATH + " = ?",
                new String[] {autoUpload ? "1" : "0", account, destination_path}, null, null, null);
    }

    /**
     * Deletes the queue row, matching a NULL destination with IS NULL, and for manual uploads also
     * removes the folder placeholder that queueForUpload created.
     */
    public void removeFileFromUpload(FileToUpload file, String account, boolean autoUpload) {
        if (file.mDestinationPath == null) {
            sDb.delete(TABLE_PENDING_UPLOAD, PendingUploadColumns.LOCAL_PATH + " = ? AND "
                    + PendingUploadColumns.ACCOUNT + " = ? AND " + PendingUploadColumns.NAME + " = ?" + " AND "
                    + PendingUploadColumns.DESTINATION_PATH + " IS NULL", new String[] {file.mSourcePath, account,
                    file.mName});

        } else {
            sDb.delete(TABLE_PENDING_UPLOAD, PendingUploadColumns.LOCAL_PATH + " = ? AND "
                    + PendingUploadColumns.ACCOUNT + " = ? AND " + PendingUploadColumns.NAME + " = ?" + " AND "
                    + PendingUploadColumns.DESTINATION_PATH + " = ?", new String[] {file.mSourcePath, account,
                    file.mName, file.mDestinationPath});
        }
        LogUtil.v(TAG, "removeFileFromUpload   filename: " + file.mName + " destination: " + file.mDestinationPath
                + " account " + account);

        if (!autoUpload) {
            String path = file.mDestinationPath;
            String[] folder = path.split("/");
            String parentPath = path.replace("/" + folder[1], "");
            if (parentPath.length() > 1) {
                parentPath.substring(0, parentPath.length() - 1);
            }
            // The placeholder is found by its full path, destination plus name, and its name.
            deletePendingFileStructureWithPath(file.mDestinationPath + file.mName, file.mName);
        }

    }

    /**
     * Removes the pending_delete row for a local path once its file is gone.
     */
    public void favoriteFileDeleted(String source) {
        sDb.delete(TABLE_PENDING_DELETE, PendingDeleteColumns.LOCAL_PATH + " = ?", new String[] {source});
    }

    /**
     * Every local path queued by the favorites delete triggers, waiting for removal.
     */
    public Cursor getFileToDelete() {
        return sDb.query(TABLE_PENDING_DELETE, new String[] {PendingDeleteColumns.LOCAL_PATH}, null, null, null,
                null, null);
    }

    /**
     * Flags the rows matching path, name and type as being deleted; the count of matched rows is
     * only logged.
     */
    public void deleting(FileMetaData item) {
        ContentValues cv = new ContentValues();
        cv.put(FileStructureColumns.IS_DELETING, 1);
        int count = sDb.update(TABLE_FILE_STRUCTURE, cv,
                FileStructureColumns.PATH + " = ? AND " + FileStructureColumns.NAME + " = ? AND "
                        + FileStructureColumns.TYPE + " = " + item.mType, new String[] {item.mPath,

                item.mName});
        LogUtil.d(TAG, "# of files marked as deleting: " + count);
    }

    /**
     * Clears the deleting flag set by deleting, with the same path, name and type match.
     */
    public void deleteFailed(FileMetaData item) {
        ContentValues cv = new ContentValues();
        cv.put(FileStructureColumns.IS_DELETING, 0);
        sDb.update(TABLE_FILE_STRUCTURE, cv, FileStructureColumns.PATH + " = ? AND " + FileStructureColumns.NAME
                + " = ? AND " + FileStructureColumns.TYPE + " = " + item.mType, new String[] {item.mPath, item.mName});
    }

    /**
     * A file (type 0) is removed by server id and path from four tables; a folder (type 1) removes
     * every row whose path starts with the folder path; other types delete nothing.
     */
    public void deleteFile(FileMetaData item) {

        if (item.mType == 0) {
            sDb.delete(TABLE_CONTENT, ContentColumns.SERVER_ID + " = ? AND " + ContentColumns.PATH + " = ?",
                    new String[] {item.mServerId, item.mPath});
            sDb.delete(TABLE_FILE_STRUCTURE, ContentColumns.SERVER_ID + " = ? AND " + ContentColumns.PATH + " = ?",
                    new String[] {item.mServerId, item.mPath});
            sDb.delete(TABLE_EVERYTHING, ContentColumns.SERVER_ID + " = ? AND " + ContentColumns.PATH + " = ?",
                    new String[] {item.mServerId, item.mPath});
            sDb.delete(TABLE_RECENTS, ContentColumns.SERVER_ID + " = ? AND " + ContentColumns.PATH + " = ?",
                    new String[] {item.mServerId, item.mPath});
        } else if (item.mType == 1) {
            // Albums are removed only in the folder case, since they are keyed by folder paths.
            String[] pathParam = new String[] {item.mPath + "%"};
            sDb.delete(TABLE_CONTENT, "path LIKE ?", pathParam);
            sDb.delete(TABLE_FILE_STRUCTURE, "path LIKE ?", pathParam);
            sDb.delete(TABLE_EVERYTHING, "path LIKE ?", pathParam);
            sDb.delete(TABLE_MUSIC_ALBUMS, "path LIKE ?", pathParam);
            sDb.delete(TABLE_PHOTO_ALBUMS, "path LIKE ?", pathParam);
        }
    }

    /**
     * Adds a folder row with only name, path, type and parent path bound, stamped with the current
     * time and is_uploaded 1; every other column stays NULL.
     */
    public void addFolder(FileStructure item) {
        SQLiteStatement insertStatement = sDb.compileStatement(SQL_INSERT_INTO_FILE_STRUCTURE);
        sDb.beginTransaction();
        insertStatement.bindString(3, item.mName);
        insertStatement.bindString(6, item.mPath);
        insertStatement.bindDouble(7, item.mType);
        insertStatement.bindString(9, item.mParentPath);
        // Stamping with the current time keeps the new folder out of deletions by earlier refresh
        // stamps.
        insertStatement.bindLong(15, System.currentTimeMillis());
        insertStatement.bindLong(16, 1);
        insertStatement.execute();
        sDb.setTransactionSuccessful();
        sDb.endTransaction();
    }

    /**
     * Fetches one search row by FTS rowid through query, which returns null when it is missing.
     */
    public Cursor getFile(String rowId, String[] columns) {
        String selection = "rowid = ?";
        String[] selectionArgs = new String[] {rowId};

        return query(selection, selectionArgs, columns);
    }

    public Cursor getFileMatches(String query, String[] columns) {
        // Prefix search on the name column; rows whose mime is NULL or the text 'null' fail the !=
        // comparison and are left out.
        String selection = EverythingColumns.NAME + " MATCH ?" + " AND " + EverythingColumns.MIME + " != 'null'";
        // Appending * turns the input into an FTS prefix query, so "hol" matches "holiday".
        String[] selectionArgs = new String[] {query + "*"};

        return query(selection, selectionArgs, columns);
    }

    /**
     * Runs a query on the search table through the projection map and returns a cursor already on
     * its first row, or null when there is no result.
     */
    private Cursor query(String selection, String[] selectionArgs, String[] columns) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(TABLE_EVERYTHING);
        builder.setProjectionMap(mSearchColumnMap);

        Cursor cursor = builder.query(sDb, columns, selection, selectionArgs, null, null, null /* sortOrder */);

        // An empty cursor is closed and null returned, so callers test for null rather than for a
        // count.
        if (cursor == null) {
            return null;
        } else if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        return cursor;
    }

    /**
     * Reads the onboard flag for one account; a null account or a missing row gives false, and
     * only the text "true" reads as true.
     */
    public boolean hasOnboardShownFor(String account) {
        boolean hasOnboardshown = false;
        if (account != null) {
            Cursor c = sDb.query(TABLE_USER_SETTINGS, new String[] {UserSettings.SETTING_VALUE}, UserSettings.EMAIL
                    + " = " +

                    "?" + " AND " + UserSettings.SETTING_KEY + " = ?", new String[] {account, SETTING_ONBOARD_SHOWN},
                    null, null, null);

            if (c.getCount() > 0) {
                c.moveToFirst();
                hasOnboardshown = Boolean.valueOf(c.getString(0));
            }

            c.close();
        }
        return hasOnboardshown;

    }

    /**
     * The unique key plus REPLACE means repeated calls keep a single row per account.
     */
    public void onBoardShownFor(String account) {
        ContentValues cv = new ContentValues();
        cv.put(UserSettings.SETTING_KEY, SETTING_ONBOARD_SHOWN);
        cv.put(UserSettings.SETTING_VALUE, "true");
        cv.put(UserSettings.EMAIL, account);
        sDb.insert(TABLE_USER_SETTINGS, null, cv);

    }

    /**
     * Reads the tour flag for one account; only the text "true" reads as true.
     */
    public boolean hasV2TourShownFor(String account) {
        boolean hasv2Tourshown = false;
        if (account != null) {
            Cursor c = sDb.query(TABLE_USER_SETTINGS, new String[] {UserSettings.SETTING_VALUE}, UserSettings.EMAIL
                    + " = " +

                    "?" + " AND " + UserSettings.SETTING_KEY + " = ?", new String[] {account, SETTING_V2_TOUR_SHOWN},
                    null, null, null);

            if (c.getCount() > 0) {
                c.moveToFirst();
                hasv2Tourshown = Boolean.valueOf(c.getString(0));
            }

            c.close();
        }
        return hasv2Tourshown;
    }

    /**
     * Records the tour as shown for the account, replacing any earlier row for that key and
     * account.
     */
    public void v2TourShownFor(String account) {
        ContentValues cv = new ContentValues();
        cv.put(UserSettings.SETTING_KEY, SETTING_V2_TOUR_SHOWN);
        cv.put(UserSettings.SETTING_VALUE, "true");
        cv.put(UserSettings.EMAIL, account);
        sDb.insert(TABLE_USER_SETTINGS, null, cv);
    }

    /**
     * Reads the first preload promo row regardless of account.
     */
    public boolean hasPreloadPromoBeenShown() {
        boolean hasShown = false;
        Cursor c = sDb.query(TABLE_USER_SETTINGS, new String[] {UserSettings.SETTING_VALUE}, UserSettings.SETTING_KEY
                + " = ?", new String[] {SETTING_PRELOAD_PROMO_SHOWN}, null, null, null);
        if (c.getCount() > 0) {
            c.moveToFirst();
            hasShown = Boolean.valueOf(c.getString(0));
        }
        c.close();
        return hasShown;
    }

    /**
     * No email is stored, and NULL emails never conflict, so each call adds another row.
     */
    public void setPreloadPromoShown() {
        ContentValues cv = new ContentValues();
        cv.put(UserSettings.SETTING_KEY, SETTING_PRELOAD_PROMO_SHOWN);
        cv.put(UserSettings.SETTING_VALUE, "true");
        sDb.insert(TABLE_USER_SETTINGS, null, cv);
    }

    /**
     * True when any encryption-upgraded row exists for the email, whatever its stored value.
     */
    public boolean hasEncryptionUpgrade(String email) {

        boolean upgraded = false;

        Cursor c = sDb.query(TABLE_USER_SETTINGS, new String[] {UserSettings.SETTING_VALUE}, UserSettings.SETTING_KEY
                + " = ? AND " + UserSettings.EMAIL + " = ?", new String[] {SETTING_ENCRYPTION_UPGRADED, email}, null,
                null, null, null);

        if (c.getCount() > 0) {
            upgraded = true;
        }

        c.close();
        return upgraded;
    }

    /**
     * Marks the email's encryption as upgraded; a repeat call replaces the existing row.
     */
    public void encryptionUpgradedFor(String email) {
        ContentValues cv = new ContentValues();
        cv.put(UserSettings.SETTING_KEY, SETTING_ENCRYPTION_UPGRADED);
        cv.put(UserSettings.SETTING_VALUE, "true");
        cv.put(UserSettings.EMAIL, email);
        sDb.insert(TABLE_USER_SETTINGS, null, cv);
    }

    /**
     * Empties the cache tables with triggers active; recently added files and user settings are
     * kept.
     */
    public void deleteAllTables() {
        LogUtil.d(TAG, "We are going to delete all the tables here!");
        sDb.delete(TABLE_HIGHLIGHTS, null, null);
        sDb.delete(TABLE_CONTENT, null, null);
        sDb.delete(TABLE_PHOTO_ALBUMS, null, null);
        sDb.delete(TABLE_MUSIC_ALBUMS, null, null);
        sDb.delete(TABLE_FILE_STRUCTURE, null, null);
        sDb.delete(TABLE_RECENTS, null, null);
        // pending_delete is emptied before favorites, so the favorites delete trigger then queues
        // each favorite's local_path there again.
        sDb.delete(TABLE_PENDING_DELETE, null, null);
        sDb.delete(TABLE_EVERYTHING, null, null);
        // Removes queue rows that are pending or manual, keeping only finished auto-upload
        // history.
        deleteFavoritesTable();
        deleteManualandPendingUpload();

    }

    /**
     * Drops every trigger first so emptying favorites fires none of its cascades, empties the
     * cache tables, then recreates the triggers that onCreate installs.
     */
    public void signOutClearTables() {
        // The TRIGGERS list also names the two content-to-favorites triggers, which are not
        // recreated below.
        for (int i = 0; i < TRIGGERS.length; i++) {
            String trigger = "DROP TRIGGER IF EXISTS  " + TRIGGERS[i];
            sDb.execSQL(trigger);
        }
        sDb.execSQL("DELETE FROM " + TABLE_HIGHLIGHTS);
        sDb.execSQL("DELETE FROM " + TABLE_CONTENT);
        sDb.execSQL("DELETE FROM " + TABLE_PHOTO_ALBUMS);
        sDb.execSQL("DELETE FROM " + TABLE_MUSIC_ALBUMS);
        sDb.execSQL("DELETE FROM " + TABLE_FILE_STRUCTURE);
        sDb.execSQL("DELETE FROM " + TABLE_RECENTS);
        sDb.execSQL("DELETE FROM " + TABLE_PENDING_DELETE);
        sDb.execSQL("DELETE FROM " + TABLE_EVERYTHING);
        sDb.execSQL("DELETE FROM " + TABLE_FAVORITES);
        sDb.execSQL("DELETE FROM " + TABLE_RECENTLY_ADDED);
        // The recreated set matches the triggers onCreate creates for a new database.
        sDb.execSQL(CREATE_TRIGGER_INSERT_CONTENT_QUERY_FAVORITE);
        sDb.execSQL(CREATE_TRIGGER_INSERT_FILE_STRUCTURE_QUERY_FAVORITE);
        sDb.execSQL(CREATE_TRIGGER_DELETE_FAVORITE_INSERT_PENDING_DELETE);
        sDb.execSQL(CREATE_TRIGGER_INSERT_FAVORITE_UPDATE_CONTENT_AND_FILE_STRUCTURE);
        sDb.execSQL(CREATE_TRIGGER_DELETE_FAVORITE_UPDATE_CONTENT_AND_FILE_STRUCTURE);
        sDb.execSQL(CREATE_TRIGGER_DELETE_FAVORITE_UPDATE_PHOTO_ALBUM);
        sDb.execSQL(CREATE_TRIGGER_DELETE_FAVORITE_UPDATE_MUSIC_ALBUM);
        sDb.execSQL(CREATE_TRIGGER_REMOVE_OLD_PHOTO_FROM_RECENT_IF_MORE_THAN_TEN);
        sDb.execSQL(CREATE_TRIGGER_REMOVE_OLD_MUSIC_FROM_RECENT_IF_MORE_THAN_TEN);
        sDb.execSQL(CREATE_TRIGGER_REMOVE_OLD_VIDEO_FROM_RECENT_IF_MORE_THAN_TEN);
        sDb.execSQL(CREATE_TRIGGER_REMOVE_OLD_DOCUMENT_FROM_RECENT_IF_MORE_THAN_TEN);
        sDb.execSQL(CREATE_TRIGGER_REMOVE_OLD_FAVORITE_FROM_RECENT_IF_MORE_THAN_TEN);
        sDb.execSQL(CREATE_TRIGGER_DELETE_FAVORITE_DELETE_RECENT);
        deleteManualandPendingUpload();
    }

    public void deleteHighlightsTable() {
        sDb.delete(TABLE_HIGHLIGHTS, null, null);
    }

    /**
     * Deletes only music rows (file_type 1000) from content.
     */
    public void deleteMusicTable() {
        sDb.delete(TABLE_CONTENT, ContentColumns.FILE_TYPE + " = " + 1000, null);
    }

    public void deletePhotoAlbumsTable() {
        sDb.delete(TABLE_PHOTO_ALBUMS, null, null);
    }

    public void deleteMusicAlbumsTable() {
        sDb.delete(TABLE_MUSIC_ALBUMS, null, null);
    }

    /**
     * With an album, every content row of that album is deleted whatever its file_type; with a
     * null album the where clause is null and every content row is removed.
     */
    public void deletePhotosTable(String album) {
        String whereClause = null;
        String[] whereArgs = null;
        if (album != null) {
            whereClause = ContentColumns.ALBUM + " = ?";
            whereArgs = new String[] {album};
        }
        sDb.delete(TABLE_CONTENT, whereClause, whereArgs);
    }

    /**
     * Deletes only video rows (file_type 1003) from content.
     */
    public void deleteVideosTable() {
        sDb.delete(TABLE_CONTENT, ContentColumns.FILE_TYPE + " = " + 1003, null);
    }

    /**
     * Deletes only document rows (file_type 1002) from content.
     */
    public void deleteDocumentsTable() {
        sDb.delete(TABLE_CONTENT, ContentColumns.FILE_TYPE + " = " + 1002, null);
    }

    /**
     * Each deleted favorite fires the delete triggers, clearing flags, removing favorites recents
     * and queueing local paths for deletion.
     */
    public void deleteFavoritesTable() {
        sDb.delete(TABLE_FAVORITES, null, null);
    }

    public void deleteRecentTable() {
        sDb.delete(TABLE_RECENTS, null, null);
    }

    public void deleteAllContent() {
        sDb.delete(TABLE_CONTENT, null, null);
    }

    /**
     * Drops and rebuilds the FTS search table, which also empties it; a drop failure whose message
     * says "no such table" is logged and the create still runs.
     */
    public void recreateEverythingVirtualTable() {
        try {
            sDb.execSQL("DROP TABLE IF EXISTS " + TABLE_EVERYTHING);
        } catch (Exception ex) {
            if (ex.getMessage().contains("no such table")) {
                LogUtil.v(TAG, "Drop table " + TABLE_EVERYTHING + ": no such table");
            }
        }
        sDb.execSQL(VIRTUAL_TABLE_EVERYTHING);
    }

    /**
     * Deletes rows under one parent path, or the whole table when parentPath is null.
     */
    public void deleteFileStructureTable(String parentPath) {
        String whereClause = null;
        String[] whereArgs = null;
        if (parentPath != null) {
            whereClause = FileStructureColumns.PARENT_PATH + " = ?";
            whereArgs = new String[] {parentPath};
        }
        sDb.delete(TABLE_FILE_STRUCTURE, whereClause, whereArgs);
    }

    public void deletePendingUpload() {
        sDb.delete(TABLE_PENDING_UPLOAD, null, null);
    }

    /**
     * Deletes rows that are not uploaded or were queued manually; only completed auto-upload rows
     * remain.
     */
    public void deleteManualandPendingUpload() {
        sDb.delete(
                TABLE_PENDING_UPLOAD,
                PendingUploadColumns.UPLOADED + " = 0 OR " + PendingUploadColumns.AUTO_UPLOAD + " = 0",
                null);

    }

    /**
     * Logs every column of every row of the named table, one line per value.
     */
    public void printTable(String name) {
        Cursor c = sDb.query(name, null, null, null, null, null, null);
        int columns = c.getColumnCount();

        while (c.moveToNext()) {
            for (int i = 0; i < columns; i++) {
                LogUtil.d(TAG, "Column Name[" + c.getColumnName(i) + "]\t\t\t\t: " + "Value[" + c.getString(i) + "]\n");
            }
        }

    }

    /**
     * Drops favorites that are not yet downloaded, and each removal fires the favorites delete
     * triggers. The notification is shown only when both strings are given, and the download
     * notification is dismissed whenever any row was pending. With no pending rows, nothing happens.
     */
    public void removePendingDownload(String abort, String abortDownload) {
        String query = FavoriteColumns.DOWNLOADED + " = 0";
        Cursor cursor = sDb.query(TABLE_FAVORITES, null, query, null, null, null, null);
        // Checks for any not-yet-downloaded favorite before deleting, so the notifications are
        // only touched when something was pending.
        if (cursor.getCount() > 0) {
            sDb.delete(TABLE_FAVORITES, query, null);
            if (abort != null && abortDownload != null) {
                NotificationUtil.showNotification(mContext, NotificationUtil.NOTIFICATION_SESSION_EXPIRED, abort,
                        abortDownload, false, true, System.currentTimeMillis());
            }
            NotificationUtil.dismissNotification(mContext, NotificationUtil.NOTIFICATION_DOWNLOAD);
        }
    }

    /**
     * Deletes pending rows of one upload mode; the session notification is shown when both strings
     * are given and any pending row of either mode existed.
     */
    public void removePendingUpload(String abort, String abortUpload, boolean autoUpload) {
        String query = PendingUploadColumns.UPLOADED + " = 0";
        Cursor cursor = sDb.query(TABLE_PENDING_UPLOAD, null, query, null, null, null, null);
        if (cursor.getCount() > 0) {
            String deleteQuery = PendingUploadColumns.UPLOADED + " = 0 AND " + PendingUploadColumns.AUTO_UPLOAD
                    + " = " + (autoUpload ? "1 " : "0 ");
            sDb.delete(TABLE_PENDING_UPLOAD, deleteQuery, null);
            if (abort != null && abortUpload != null) {
                NotificationUtil.showNotification(mContext, NotificationUtil.NOTIFICATION_SESSION_EXPIRED, abort,
                        abortUpload, false, true, System.currentTimeMillis());
            }
        }
    }

    /**
     * Replaces the shared list's contents with the given entries; an empty list makes every path
     * deletable by list.
     */
    public void populateUndeletableList(List<String> list) {
        sUndeletableList.clear();
        sUndeletableList.addAll(list);
    }

    /**
     * Returns false as soon as lorladorPath contains one of the listed entries, and true otherwise,
     * including for an empty list.
     */
    public boolean deletablePathFromList(String lorladorPath) {
        boolean deletable = true;
        for (String s : sUndeletableList) {
            Log.d(TAG, "Checking path: " + lorladorPath + ", undeletable path contains: " + s);
            if (lorladorPath.contains(s)) {
                deletable = false;
                break;
            }
        }
        return deletable;
    }

    /**
     * Returns false when a top-level row (parent "/") whose sync type is not 'regular' has a path
     * containing lorladorPath. Rows with a NULL sync_type never count, since != against NULL is not
     * true.
     */
    public boolean deletablePathFromDatabase(String lorladorPath) {
        boolean deletable = true;
        Cursor cursor = sDb.query(TABLE_FILE_STRUCTURE, new String[] {FileStructureColumns.PATH},
                FileStructureColumns.SYNC_TYPE + " != ? AND " + FileStructureColumns.PARENT_PATH + " = ?" + "AND "
                        + FileStructureColumns.PATH + " LIKE ?", new String[] {"regular",
                "/", "%" + lorladorPath + "%"}, null, null, null);
        if (cursor.getCount() > 0) {
            deletable = false;
        }
        cursor.close();
        return deletable;
    }

    /**
     * Runs arbitrary SQL with arguments on the shared handle and returns the open cursor to the
     * caller.
     */
    public Cursor rawQueryOnTable(String query, String[] arg) {
        return sDb.rawQuery(query, arg);
    }

    /**
     * Inserts one row of values into the named table on the shared handle.
     */
    public void insertContentValues(ContentValues cv, String table) {
        sDb.insert(table, null, cv);
    }

}
