/*
 * Stores recorded videos as rows of the videos table in srec_videos.db and loads one row back into
 * an object. add writes a row and returns its id, read fills an instance's fields from that id,
 * and subclasses change the fields and tell registered listeners through notifyUpdate. Every
 * database call opens the file, makes sure the table exists and closes it again, so no connection
 * is kept between calls. Extras are kept as text that Hashon makes from the map and turns back
 * into one.
 */
package cn.milalia.core.biz;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mob.MobSDK;
import com.mob.tools.utils.Hashon;

import java.util.ArrayList;
import java.util.HashMap;

/** One recorded video of the video recording database, a table in the app's SQLite database. */
public class VideoInfoBase {

    /**
     * Callbacks for a video's listeners; notifyUpdate passes the video itself to onUpdate.
     */
    public interface OnUpdateListener {
        void onUpdate(VideoInfoBase vib);

        void onRemove(VideoInfoBase vib);
    }

    private static final String TABLE = "videos";

    protected long id;
    protected String file;
    protected String title;
    protected String description;
    protected String tags;
    protected HashMap<String, Object> extras = new HashMap<String, Object>();
    private final ArrayList<OnUpdateListener> listeners = new ArrayList<OnUpdateListener>();

    /** The recorder's call: adds a recorded file with its texts, and answers its id. */
    public static long add(String file, String title, String description, String tags,
                           HashMap<String, Object> extras) {
        ContentValues values = new ContentValues();
        values.put("file", file);
        values.put("title", title);
        values.put("description", description);
        values.put("tags", tags);
        // A null extras map is stored as an empty one, so rows made here always have an extras
        // text for read to parse.
        values.put("extras", new Hashon().fromHashMap(extras == null ? new HashMap<String, Object>() : extras));
        SQLiteDatabase db = open();
        try {
            // insert returns the new row id, or -1 when the insert fails; AUTOINCREMENT keeps ids
            // from being reused after rows are deleted.
            return db.insert(TABLE, null, values);
        } finally {
            db.close();
        }
    }

    private static SQLiteDatabase open() {
        SQLiteDatabase db = MobSDK.getContext().openOrCreateDatabase("srec_videos.db", Context.MODE_PRIVATE, null);
        // Runs on every open, so the first call of either add or read creates the table.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " file TEXT, title TEXT, description TEXT, tags TEXT, extras TEXT)");
        return db;
    }

    /** Fills this from the recorded video of that id; false where there is none. */
    public boolean read(long id) {
        SQLiteDatabase db = open();
        Cursor c = db.query(TABLE, null, "id = ?", new String[] {String.valueOf(id)}, null, null, null);
        try {
            // With no matching row, this object's fields keep their earlier values.
            if (!c.moveToFirst()) {
                return false;
            }
            this.id = id;
            file = c.getString(c.getColumnIndexOrThrow("file"));
            title = c.getString(c.getColumnIndexOrThrow("title"));
            description = c.getString(c.getColumnIndexOrThrow("description"));
            tags = c.getString(c.getColumnIndexOrThrow("tags"));
            extras = new Hashon().fromJson(c.getString(c.getColumnIndexOrThrow("extras")));
            return true;
        } finally {
            c.close();
            db.close();
        }
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getTags() {
        return tags;
    }

    public HashMap<String, Object> getExtras() {
        return extras;
    }

    public void addUpdateListener(OnUpdateListener listener) {
        listeners.add(listener);
    }

    public void removeUpdateListener(OnUpdateListener listener) {
        listeners.remove(listener);
    }

    protected void notifyUpdate() {
        // Iterates over a copy, so a listener may add or remove listeners during onUpdate without
        // a ConcurrentModificationException.
        for (OnUpdateListener listener : new ArrayList<OnUpdateListener>(listeners)) {
            listener.onUpdate(this);
        }
    }
}
