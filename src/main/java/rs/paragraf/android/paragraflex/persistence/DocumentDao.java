/*
 * Stores documents in a local SQLite table named document, one row per document ID, and reads them
 * back as DocumentBean lists. The parent opens the database chosen by the server domain and calls
 * onCreateDB or onUpgradeDB. Once open() has set mDb, insertDocument writes a whole bean stamped
 * with the current time and updateDocument changes one column. read and readLastAccessed both turn
 * their cursor into beans through cursor2DocumentBean, the latter keeping only rows accessed
 * within the last few days.
 */
package rs.paragraf.android.paragraflex.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import rs.paragraf.android.paragraflex.Lex;
import rs.paragraf.android.paragraflex.common.data.DocumentBean;
import rs.paragraf.android.paragraflex.common.utils.ServerEndpoint;

/**
 * Every method that touches mDb needs open() first; before that mDb is null and the call throws
 * NullPointerException.
 */
public class DocumentDao extends ParagrafLexDB {

    /**
     * document table name and keys
     */
    public static final String TABLE_NAME = "document";

    /**
     * Each constant's name is its column name in the CREATE statement, the ContentValues and the
     * cursor lookups, so renaming one changes the column the code looks for in databases already
     * on the device.
     */
    public static enum Key {
        ID, TYPE, STYLE, TITLE, SCOPE, URL, URLALT, ABOUTURL, ABOUTURLALT, ABOUTACTURL, ABOUTACTURLALT, REMARKURL, REMARKURLALT, MARKEDURL, MARKEDURLALT, CORRECTIONURL, CORRECTIONURLALT, PACKAGEPUBLISHINGDATE, DATEACCESSED
    }

    /**
     * SQL statements for document table
     */
    private static final String DB_CREATE_DOCUMENT = "CREATE TABLE `"+ TABLE_NAME +"` (" +
            "`" + Key.ID.name() + "` int(11) PRIMARY KEY NOT NULL ON CONFLICT REPLACE, " +
            "`" + Key.TYPE.name() + "` int(11) NOT NULL," +
            "`" + Key.STYLE.name() + "` int(11) NOT NULL," +
            "`" + Key.TITLE.name() + "` text DEFAULT NULL," +
            "`" + Key.SCOPE.name() + "` text DEFAULT NULL," +
            "`" + Key.URL.name() + "` text DEFAULT NULL," +
            "`" + Key.URLALT.name() + "` text DEFAULT NULL," +
            "`" + Key.ABOUTURL.name() + "` text DEFAULT NULL," +
            "`" + Key.ABOUTURLALT.name() + "` text DEFAULT NULL," +
            "`" + Key.ABOUTACTURL.name() + "` text DEFAULT NULL," +
            "`" + Key.ABOUTACTURLALT.name() + "` text DEFAULT NULL," +
            "`" + Key.REMARKURL.name() + "` text DEFAULT NULL," +
            "`" + Key.REMARKURLALT.name() + "` text DEFAULT NULL," +
            "`" + Key.MARKEDURL.name() + "` text DEFAULT NULL, " +
            "`" + Key.MARKEDURLALT.name() + "` text DEFAULT NULL, " +
            "`" + Key.CORRECTIONURL.name() + "` text DEFAULT NULL, " +
            "`" + Key.CORRECTIONURLALT.name() + "` text DEFAULT NULL, " +
            "`" + Key.PACKAGEPUBLISHINGDATE.name() + "` text DEFAULT NULL," +
            "`" + Key.DATEACCESSED.name() + "` text DEFAULT NULL" +
            ");";


    /**
     * Constructor
     */
    public DocumentDao(Context ctx) {
        super(ctx);
    }

    /**
     * Writes every bean field plus an access time, and the bean's date goes to
     * PACKAGEPUBLISHINGDATE.
     */
    public void insertDocument(DocumentBean document) {
        ContentValues content = new ContentValues();
        content.put(Key.ID.name(), document.getId());
        content.put(Key.TYPE.name(), document.getType());
        content.put(Key.STYLE.name(), document.getStyle());
        content.put(Key.TITLE.name(), document.getTitle());
        content.put(Key.SCOPE.name(), document.getScope());
        content.put(Key.URL.name(), document.getUrl());
        content.put(Key.URLALT.name(), document.getUrlAlt());
        content.put(Key.ABOUTURL.name(), document.getAboutUrl());
        content.put(Key.ABOUTURLALT.name(), document.getAboutUrlAlt());
        content.put(Key.ABOUTACTURL.name(), document.getAboutActUrl());
        content.put(Key.ABOUTACTURLALT.name(), document.getAboutActUrlAlt());
        content.put(Key.REMARKURL.name(), document.getRemarkUrl());
        content.put(Key.REMARKURLALT.name(), document.getRemarkUrlAlt());
        content.put(Key.MARKEDURL.name(), document.getMarkedUrl());
        content.put(Key.MARKEDURLALT.name(), document.getMarkedUrlAlt());
        content.put(Key.CORRECTIONURL.name(), document.getCorrectionUrl());
        content.put(Key.CORRECTIONURLALT.name(), document.getCorrectionUrlAlt());
        content.put(Key.PACKAGEPUBLISHINGDATE.name(), document.getDate());
        // The access time is the current epoch time in milliseconds, which readLastAccessed later
        // compares against.
        content.put(Key.DATEACCESSED.name(), System.currentTimeMillis());

        // CONFLICT_REPLACE deletes a row with the same ID before inserting, so storing a document
        // again overwrites all its columns and moves its access time to now.
        mDb.insertWithOnConflict(TABLE_NAME, null, content, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns every stored row in no specified order, since the query has no ORDER BY.
     */
    public ArrayList<DocumentBean> read() {

        String rawQuery = "SELECT * FROM "+ TABLE_NAME;
        Cursor cursor = mDb.rawQuery(rawQuery, null);

        return cursor2DocumentBean(cursor);
    }

    /**
     * Sets one column of the row with this ID to value.toString(), so the value is passed as text;
     * a Long time, for example, becomes its decimal digits. A null value throws
     * NullPointerException, and an ID with no row changes nothing.
     */
    public void updateDocument(int id, Key key, Object value) {
        ContentValues content = new ContentValues();
        content.put(key.name(), value.toString());

        mDb.update(TABLE_NAME, content, Key.ID.name() + "=?", new String[]{String.valueOf(id)});
    }

    public ArrayList<DocumentBean> readLastAccessed(int nrDays, ServerEndpoint serverEndpoint) {
        // convert turns days into milliseconds, so nrDays of 7 gives 604,800,000 and pastTime is
        // that far before now.
        long days = TimeUnit.MILLISECONDS.convert(nrDays, TimeUnit.DAYS);
        long pastTime = System.currentTimeMillis() - days;

        // DATEACCESSED is a text column and the argument is bound as a string, so the comparison
        // is textual; for millisecond times with the same number of digits that matches numeric
        // order. The newest accesses come first.
        Cursor cursor = mDb.query(TABLE_NAME, null, Key.DATEACCESSED + ">?", new String[] { String.valueOf(pastTime) }, null, null, Key.DATEACCESSED + " DESC");

        return cursor2DocumentBean(cursor);
    }

    /**
     * Copies every column except DATEACCESSED into a bean, and an empty cursor gives an empty
     * list. Both callers select all columns, so getColumnIndex finds each key. The cursor is
     * closed afterwards.
     */
    private ArrayList<DocumentBean> cursor2DocumentBean(Cursor cursor) {

        ArrayList<DocumentBean> documents = new ArrayList<DocumentBean>();
        DocumentBean document;

        if (cursor.moveToFirst()) {
            do {
                document = new DocumentBean();
                document.setId(cursor.getInt(cursor.getColumnIndex(Key.ID.name())));
                document.setType(cursor.getInt(cursor.getColumnIndex(Key.TYPE.name())));
                document.setStyle(cursor.getInt(cursor.getColumnIndex(Key.STYLE.name())));
                document.setTitle(cursor.getString(cursor.getColumnIndex(Key.TITLE.name())));
                document.setScope(cursor.getString(cursor.getColumnIndex(Key.SCOPE.name())));
                document.setUrl(cursor.getString(cursor.getColumnIndex(Key.URL.name())));
                document.setUrlAlt(cursor.getString(cursor.getColumnIndex(Key.URLALT.name())));
                document.setAboutUrl(cursor.getString(cursor.getColumnIndex(Key.ABOUTURL.name())));
                document.setAboutUrlAlt(cursor.getString(cursor.getColumnIndex(Key.ABOUTURLALT.name())));
                document.setAboutActUrl(cursor.getString(cursor.getColumnIndex(Key.ABOUTACTURL.name())));
                document.setAboutActUrlAlt(cursor.getString(cursor.getColumnIndex(Key.ABOUTACTURLALT.name())));
                document.setRemarkUrl(cursor.getString(cursor.getColumnIndex(Key.REMARKURL.name())));
                document.setRemarkUrlAlt(cursor.getString(cursor.getColumnIndex(Key.REMARKURLALT.name())));
                document.setMarkedUrl(cursor.getString(cursor.getColumnIndex(Key.MARKEDURL.name())));
                document.setMarkedUrlAlt(cursor.getString(cursor.getColumnIndex(Key.MARKEDURLALT.name())));
                document.setCorrectionUrl(cursor.getString(cursor.getColumnIndex(Key.CORRECTIONURL.name())));
                document.setCorrectionUrlAlt(cursor.getString(cursor.getColumnIndex(Key.CORRECTIONURLALT.name())));
                document.setDate(cursor.getString(cursor.getColumnIndex(Key.PACKAGEPUBLISHINGDATE.name())));

                documents.add(document);

            } while (cursor.moveToNext());
        }
        cursor.close();

        return documents;
    }

    @Override
    protected void onCreateDB(SQLiteDatabase db) {
        // SQLiteOpenHelper calls this only when the database file is first created, so schema
        // changes for existing installs have to go through the patch in onUpgradeDB.
        db.execSQL(DB_CREATE_DOCUMENT);
    }

    /**
     * Runs the SQL patch from assets line by line, skipping lines starting with "#".
     */
    @Override
    protected void onUpgradeDB(SQLiteDatabase db, int oldVersion, int newVersion) {
        InputStream stream = null;
        BufferedReader reader = null;

        try {
            // The asset is opened through the application context from Lex, and the same patch
            // runs for any pair of old and new versions.
            stream = Lex.getContext().getAssets().open("SQL_document_patch.sql");
            reader = new BufferedReader(new InputStreamReader(stream));
            String sql;

            // Each line goes to execSQL on its own, so every statement in the patch has to fit on
            // a single line.
            while ((sql = reader.readLine()) != null) {

                // Only a # in the first column marks a comment; an indented # line is sent to
                // SQLite.
                if (sql.startsWith("#")) {
                    continue;
                }

                // An SQLException stops at the failing line. Both exceptions are rethrown, so the
                // helper rolls the upgrade back, does not record the new version and patches again
                // on the next open.
                db.execSQL(sql);
            }

        } catch (IOException e) {
            Log.d("IO", e.getMessage());
            // Wrapping the IOException in an SQLException lets a missing or unreadable asset fail
            // the upgrade the same way a bad statement does.
            throw new SQLException(e.getMessage());
        } catch (SQLException e) {
            Log.d("SQL", e.getMessage());
            throw e;
        } finally {
            // The stream is closed separately because it can already be open while reader is still
            // null, if building the reader throws after the asset opened.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }
}
