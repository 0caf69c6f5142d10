/*
 * Represents an offline dictionary held in a single SQLite file. It opens that file read-only on
 * first use, reads metadata from the file's OPTIONS table, and reports a fixed list of nine
 * translation directions. The interface's file-management methods return constants or empty lists
 * regardless of their arguments, and hasAllDirectionsInstalled always returns true.
 */
package com.talsafen.promtservicelib;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;

public class OfflineDictionary1Installation implements IOfflineDictionaryInstallation {

    /**
     * The file's length is also what getSize reports.
     */
    private File dbFile;
    private SQLiteDatabase database = null;

    public OfflineDictionary1Installation(File dbFile) {
        this.dbFile = dbFile;
    }

    /**
     * Opens the database lazily and caches it, so callers share one connection; after close() the
     * next call reopens the file. The connection is opened read-only and without the LOCALIZED
     * collator.
     */
    public SQLiteDatabase getDatabase() {

        if (database == null) {
            database = SQLiteDatabase.openDatabase(dbFile.getPath(), null,
                    SQLiteDatabase.NO_LOCALIZED_COLLATORS |
                            SQLiteDatabase.OPEN_READONLY);
        }

        return database;
    }

    /**
     * Returns the value of the named OPTIONS row, or an empty string when no row has that name.
     * With duplicate names, the first row the query returns wins.
     */
    public String getOption(String name) {
        String select = "SELECT value FROM OPTIONS WHERE name = ?;";

        Cursor cursor = getDatabase().rawQuery(select, new String[]{name});

        cursor.moveToFirst();

        String result = "";

        if (!cursor.isAfterLast()) {
            result = cursor.getString(0);
        }

        cursor.close();

        return result;
    }

    @Override
    public void close() {
        if (database != null) {
            database.close();
            // Resetting the field makes a later getDatabase call reopen the file instead of
            // returning a closed connection.
            database = null;
        }
    }

    /**
     * The list is built fresh on each call without reading the database. Italian appears only as a
     * source, with Russian as its target, and the third constructor argument is true for every
     * entry.
     */
    @Override
    public ArrayList<IOfflineDictionaryInstallation.DirectionInfo> getDirections() {

        final ArrayList<IOfflineDictionaryInstallation.DirectionInfo> directions =
                new ArrayList<IOfflineDictionaryInstallation.DirectionInfo>();

        directions.add(
                new IOfflineDictionaryInstallation.DirectionInfo(
                        Slid.Russian.Id(), Slid.English.Id(), true));

        directions.add(
                new IOfflineDictionaryInstallation.DirectionInfo(
                        Slid.English.Id(), Slid.Russian.Id(), true));

        directions.add(
                new IOfflineDictionaryInstallation.DirectionInfo(
                        Slid.Russian.Id(), Slid.German.Id(), true));

        directions.add(
                new IOfflineDictionaryInstallation.DirectionInfo(
                        Slid.German.Id(), Slid.Russian.Id(), true));

        directions.add(
                new IOfflineDictionaryInstallation.DirectionInfo(
                        Slid.Russian.Id(), Slid.French.Id(), true));

        directions.add(
                new IOfflineDictionaryInstallation.DirectionInfo(
                        Slid.French.Id(), Slid.Russian.Id(), true));

        directions.add(
                new IOfflineDictionaryInstallation.DirectionInfo(
                        Slid.Russian.Id(), Slid.Spanish.Id(), true));

        directions.add(
                new IOfflineDictionaryInstallation.DirectionInfo(
                        Slid.Spanish.Id(), Slid.Russian.Id(), true));

        directions.add(
                new IOfflineDictionaryInstallation.DirectionInfo(
                        Slid.Italian.Id(), Slid.Russian.Id(), true));

        return directions;
    }

    @Override
    public String getDate() {
        return getOption("DATE");
    }

    @Override
    public String getVersion() {
        return getOption("VERSION");
    }

    @Override
    public long getSize() {
        // File.length() returns 0 when the file does not exist.
        return dbFile.length();
    }

    @Override
    public String getURL() {
        return "";
    }

    @Override
    public boolean hasAllDirectionsInstalled() {
        return true;
    }

    @Override
    public ArrayList<FileInfo> getFilesToInstall(
            ArrayList<PMTUtils.Direction> directions) {
        return new ArrayList<FileInfo>();
    }

    @Override
    public ArrayList<FileInfo> getFilesToDelete(
            PMTUtils.Direction direction) {
        return new ArrayList<FileInfo>();
    }

    @Override
    public OfflineDictionary2Config getConfig() {
        return null;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public boolean isValid() {
        return true;
    }
}
