/*
 * Fills BanglaKeyboard's static English and Bangla word lists on a background task. reload starts
 * a LoadTask, which copies a zipped asset to a private temp folder, unzips it into the app's
 * database folder, reads both word tables through this SQLiteOpenHelper, and deletes the extracted
 * file. onCreate and onUpgrade are empty, so the helper never builds a schema; the tables come
 * from the archive. The paths, the open database and the running task are static and shared by
 * every instance.
 */
package com.torlara.bnkeyboard;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.util.Log;

import com.torlara.banglakeyboard.BanglaKeyboard;
import com.torlara.banglakeyboard.Word;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class WordDatabaseHelper extends SQLiteOpenHelper
{

    private static SQLiteDatabase database;
    private static AsyncTask loadTask;
    /**
     * Each constructor call overwrites these paths; both end with a slash so file names can be
     * appended directly.
     */
    private static String databasePath = "";
    private static String tempPath = "";

    private final Context context;

    public static class LoadTask extends AsyncTask {

        /**
         * A weak reference lets the helper be collected while the task waits; if the helper is
         * gone, the task loads nothing.
         */
        private WeakReference<WordDatabaseHelper> owner;

        private LoadTask(WordDatabaseHelper owner) {
            this.owner = new WeakReference<>(owner);
        }

        protected Void load(Void... voids) {

            WordDatabaseHelper owner = this.owner.get();
            if (owner != null) {
                owner.loadDictionary();
            }
            return null;

        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return load((Void[])objects);
        }
    }

    public WordDatabaseHelper(Context context)
    {
        // getReadableDatabase opens the file of this name in the database folder, so the archive
        // has to extract to it; deleteDatabaseFile removes the same name afterwards.
        super(context, "encryptedData.txt", null, 3);
        databasePath = context.getDatabasePath("encryptedData.txt").getParent() + "/";
        tempPath = context.getApplicationInfo().dataDir + "/rafin/";
        this.context = context;
    }

    private boolean unzip(String zipFile, String location) {
        Log.e("Rafin ---------","Unzipping database");
        try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)))) {
            ZipEntry ze = null;
            byte[] buffer = new byte[1024];
            while ((ze = zin.getNextEntry()) != null) {
                String path = ze.getName();
                // The first folder of each entry name is dropped, so words/db.sqlite lands as
                // db.sqlite; a name with no slash stays whole because indexOf returns -1.
                path = path.substring(path.indexOf("/") + 1);
                File unzipFile = new File(location, path);

                File dir = ze.isDirectory() ? unzipFile : unzipFile.getParentFile();
                // Missing parent folders are created, and a failure to create them ends the whole
                // unzip with false.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new FileNotFoundException("Invalid path: " + dir.getAbsolutePath());
                }
                if (ze.isDirectory()) {
                    continue;
                }
                try (FileOutputStream out = new FileOutputStream(unzipFile)) {
                    int n;
                    // ZipInputStream returns -1 at the end of the current entry, so this loop
                    // copies one file at a time.
                    while ((n = zin.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                }
            }
            return true;
        } catch(Exception e) {
            Log.e("Rafin----unzip--db---" ,e.toString()) ;
            return false;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // method left intentionally empty
    }

    /**
     * Order matters: the asset is copied to a real file for FileInputStream, then unzipped. The
     * database must stay until both queries finish, and only then is it deleted. If either step
     * fails, the lists stay unloaded, and the next start tries again.
     */
    private void loadDictionary() {
        boolean copied = copyAssetToTemp();
        String pathToSave = tempPath + "encryptedData.txt";
        boolean unzipped = copied && unzip(pathToSave, databasePath);
        deleteTempFile();
        if (!unzipped) {
            return;
        }
        // Each query opens and closes its own readable connection, English first.
        BanglaKeyboard.englishEntries = queryWords(true);
        BanglaKeyboard.banglaEntries = queryWords(false);
        deleteDatabaseFile();

    }

    private void deleteTempFile () {
        File fdelete = new File(tempPath, "encryptedData.txt");
        fdelete.delete();
    }

    private void deleteDatabaseFile () {
        File fdelete = new File(databasePath, "encryptedData.txt");
        fdelete.delete();
    }

    private boolean copyAssetToTemp() {
        File dir = new File(tempPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String tempOutFile = tempPath + "encryptedData.txt";
        try (InputStream myInput = context.getAssets().open("encryptedData.txt");
             OutputStream myOutput = new FileOutputStream(tempOutFile)) {
            byte[] buffer = new byte[1024];
            int length;
            // Copies in 1 KB chunks until read returns -1 at the end of the asset.
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }
            myOutput.flush();
            return true;
        } catch (Exception e) {
            Log.e("Rafin ------", "cannot copy to temp location");
            return false;
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // method left intentionally empty
    }

    @Override
    public void close()
    {
        database.close();
    }

    public ArrayList<Word> queryWords(boolean english)
    {
        // GROUP BY wWord keeps one row per word; English words come highest frequency first and
        // Bangla words lowest first.
        String query = "SELECT * FROM " + (english ? "tbl_english_word" : "tbl_bangla_word") + " GROUP BY wWord ORDER BY wFrequency COLLATE NOCASE " +
                (english ? "DESC" : "ASC");
        database = getReadableDatabase();
        Cursor c = database.rawQuery(query, null);
        ArrayList<Word> entries = new ArrayList<>();
        // An empty table yields an empty list.
        if (c != null && c.getCount() > 0)
        {
            c.moveToFirst();
            do
            {
                // Rows are read by position, so each table's first column must be the word text
                // and the second its frequency.
                String text = c.getString(0);
                int frequency = c.getInt(1);
                Word entry = new Word(text, frequency);
                entries.add(entry);
            } while (c.moveToNext());
        }
        c.close();
        database.close();
        return entries;
    }

    public void reload () {
        if (null != loadTask) {
            // cancel(true) requests cancellation of a previous load before a new one starts on
            // AsyncTask's default executor.
            loadTask.cancel(true);
        }
        LoadTask loader = new LoadTask(this);
         loadTask = loader.execute(new Void[0]);
    }

}
