package com.valsavia.sense.database;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.google.firebase.firestore.IgnoreExtraProperties;

/**
 * A session bundle's download row. Firestore maps the bundle documents onto it (url, title,
 * download_version, download_required; the id is the document id, set afterwards), and the download
 * tasks keep the rest. A new row is NOT_DOWNLOADED.
 */
@IgnoreExtraProperties
@Entity(tableName = "session_bundle")
public class SessionBundleDB {
    @PrimaryKey
    @NonNull
    public String id = "";
    public String url;
    public String title;
    public Long download_version;
    public Boolean download_required;
    @NonNull
    public String status = SessionBundleStatus.NOT_DOWNLOADED.getStatus();
    public boolean _ready;
    public int download_priority;
    public long last_updated;

    public boolean is_ready() {
        return _ready;
    }

    public void set_ready(boolean ready) {
        _ready = ready;
    }

    @NonNull
    @Override
    public String toString() {
        return "SessionBundleDB{id=" + id + ", version=" + download_version + ", status=" + status
                + ", ready=" + _ready + ", priority=" + download_priority + ", url=" + url + "}";
    }
}
