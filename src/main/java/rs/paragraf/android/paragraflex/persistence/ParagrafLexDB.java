/*
 * Base for DAOs that keep data in SQLite, choosing one of three database files and schema versions
 * by the current server domain. The inner helper forwards creation and upgrade to the abstract
 * onCreateDB and onUpgradeDB hooks, so each subclass defines its own schema. Construction only
 * picks the file; open() must run before mDb is usable, and close() ends access.
 */
package rs.paragraf.android.paragraflex.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import rs.paragraf.android.paragraflex.common.utils.Preferences;

public abstract class ParagrafLexDB {

    private static final String DB_NAME = "paragraflex";
    /**
     * Raising a version makes the helper call onUpgrade on existing databases of that domain,
     * passing the stored and the new version.
     */
    private static final int DB_VERSION = 2;

    /**
     * Each domain has its own file, so a DAO built after the domain changes opens a separate
     * database with its own data and version.
     */
    private static final String DB_NAME_MNE = "paragraflexmne";
    private static final int DB_VERSION_MNE = 1;

    private static final String DB_NAME_BA = "paragraflexba";
    private static final int DB_VERSION_BA = 1;

    /**
     * ParagrafLex app db helper class
     */
    private class DBHelper extends SQLiteOpenHelper {

        /**
         * Constructor
         */
        public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            onCreateDB(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onUpgradeDB(db, oldVersion, newVersion);
        }

    }

    /**
     * context which created ParagrafLexDB
     */
    protected Context mContext;

    /**
     * ParagrafLex app db instance
     */
    protected SQLiteDatabase mDb;

    /**
     * db helper class for db instance handling
     */
    protected DBHelper mHelper;


    /**
     * Constructor - user should call open() method after instantiating this class to get db instance
     */
    public ParagrafLexDB(Context ctx) {
        mContext = ctx;

        // For any domain other than these three, mHelper stays null and open() throws
        // NullPointerException.
        switch (Preferences.getServerDomain()) {
            case RS:
                this.mHelper = new DBHelper(ctx, DB_NAME, null, DB_VERSION);
                break;
            case ME:
                this.mHelper = new DBHelper(ctx, DB_NAME_MNE, null, DB_VERSION_MNE);
                break;
            case BA:
                this.mHelper = new DBHelper(ctx, DB_NAME_BA, null, DB_VERSION_BA);
                break;
            default:
                break;
        }
    }

    /**
     * opens writable db instance
     *
     * @return this
     */
    public ParagrafLexDB open() {
        // The first getWritableDatabase call creates or upgrades the file by running onCreateDB or
        // onUpgradeDB, and a failing hook makes it throw.
        this.mDb = mHelper.getWritableDatabase();
        return this;
    }

    /**
     * close access to db
     */
    public void close() {
        mHelper.close();
    }


    protected abstract void onCreateDB(SQLiteDatabase db);

    protected abstract void onUpgradeDB(SQLiteDatabase db, int oldVersion, int newVersion);

}
