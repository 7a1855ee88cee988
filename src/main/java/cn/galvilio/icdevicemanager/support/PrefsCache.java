/*
 * Singleton wrapper over the private ICDMCACHE shared preferences that stores ints, strings and
 * lists, the last as JSON array text. Reads return 0, an empty string or an empty list when the
 * key is absent or the preferences could not be opened, and writes are then skipped.
 */
package cn.galvilio.icdevicemanager.support;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class PrefsCache {

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private static PrefsCache instance;
    private static final Integer lock = 0x01;

    /**
     * Needs AppContext's context set first, since it is dereferenced here.
     */
    private void init() {
        prefs = AppContext.getInstance().getContext().getSharedPreferences("ICDMCACHE", Context.MODE_PRIVATE);
        if(prefs != null) {
            editor = prefs.edit();
        }
    }

    public static PrefsCache getInstance() {
        synchronized (lock) {
            if(instance == null) {
                instance = new PrefsCache();
                instance.init();
            }
        }
        return instance;
    }

    public List<Object> getList(String key) {
        if(prefs == null) {
            return new ArrayList<>();
        }
        // A missing key defaults to "[]", so absent and empty lists read the same; unparseable
        // text also yields an empty list.
        String json = prefs.getString(key, "[]");
        try {
            JSONArray jsonArray = new JSONArray(json);
            return DataFormatter.jsonArrayToList(jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public Integer getInt(String key) {
        if(prefs == null) {
            return 0;
        }
        // A stored 0 and a missing key both read as 0.
        return prefs.getInt(key, 0);
    }

    public String getString(String key) {
        if(prefs == null) {
            return "";
        }
        return prefs.getString(key, "");
    }

    public void putList(String key, List<Object> list) {
        if(editor == null) {
            return;
        }
        JSONArray jsonArray = new JSONArray(list);
        String json = jsonArray.toString();
        editor.putString(key, json);
        // commit writes synchronously, so the value is on disk before the method returns.
        editor.commit();
    }

    public void putInt(String key, Integer value) {
        if(editor == null) {
            return;
        }
        editor.putInt(key, value);
        editor.commit();
    }

    public void putString(String key, String value) {
        if(editor == null) {
            return;
        }
        editor.putString(key, value);
        editor.commit();
    }

}
