/*
 * Keeps the message list as a process-wide singleton backed by a private SharedPreferences file.
 * The "data" key holds the items as a JSON array, "ts" holds a long and "face" holds an int. The
 * constructor loads and sorts the array once. After that, addItems and replaceItems update the
 * in-memory list and rewrite the whole array, and getItems hands out copies.
 */
package com.miratec.soiree.message;

import static com.miratec.soiree.AndroidUtilsKt.isStringEmpty;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageCache {
    private static MessageCache instance = null;
    private SharedPreferences prefs;

    private List<MessageItem> items = null;


    private MessageCache(Context context) {
        prefs = context.getSharedPreferences("message_cache", Context.MODE_PRIVATE);

        items = new ArrayList<>();
        String data = prefs.getString("data",null);
        if (!isStringEmpty(data)) {
            try {
                JSONArray array = new JSONArray(data);
                MessageItem item;
                for (int i = 0 ; i < array.length(); ++i) {
                    JSONObject itemJ = array.getJSONObject(i);

                    // A missing "unread" reads as false; MessageItem.toJson writes it back, so the
                    // read flag survives a reload.
                    item = new MessageItem(itemJ, itemJ.optBoolean("unread"));
                    items.add(item);
                }
                Log.i("messages_fetch",array.toString());
            } catch (Exception e) {
                // A bad entry ends the loop, so items parsed before it are kept and the rest are
                // dropped.
                e.printStackTrace();
            }
        }
        // Sorted newest first by MessageItem.compareTo; equal timestamps keep their stored order
        // because the sort is stable.
        Collections.sort(items);
    }

    public synchronized static MessageCache getInstance(Context context) {
        if (instance == null ) {
            instance = new MessageCache(context);
        }
        return  instance;
    }

    /**
     * Returns a new list holding the same item objects, so callers can reorder or trim it without
     * changing the cache.
     */
    public List<MessageItem> getItems() {
        List<MessageItem> tmp_items = new ArrayList<>();
        tmp_items.addAll(items);
        return tmp_items;
    }

    public long getTimestamp() {
        return prefs.getLong("ts", 0);
    }

    public void setTimestamp(long ts) {
        prefs.edit().putLong("ts",ts).commit();
    }

    public void clear() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
        if ( items != null) {
            items.clear();
        }
    }

    public void addItems(List<MessageItem> newMessages, long ts) {
        // The timestamp is committed first and on its own, so it is stored even when newMessages
        // is empty.
        setTimestamp(ts);

        SharedPreferences.Editor editor = prefs.edit();

        if (newMessages.size() > 0) {
            items.addAll(newMessages);
            Collections.sort(items);

            // The whole merged list is rewritten, not only the new items; if this throws, "data"
            // keeps its old value while memory already holds the merge.
            try {
                JSONArray array = new JSONArray();
                for (MessageItem item : items) {
                    array.put(item.toJson());
                }
                editor.putString("data", array.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        editor.commit();
    }

    public void setFace(int face) {
        prefs.edit().putInt("face", face).commit();
    }

    public void resetFace() {
        setFace(0);
    }

    /**
     * Items are stored and kept in the order given, with no sort, and "ts" is left unchanged.
     */
    public void replaceItems(List<MessageItem> newMessages) {
        SharedPreferences.Editor editor = prefs.edit();
        JSONArray array = new JSONArray();
        try {
            for (MessageItem item : newMessages) {
                array.put(item.toJson());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        editor.putString("data",array.toString());
        editor.commit();

        Log.i("messages_update",array.toString());
        items.clear();
        items.addAll(newMessages);
    }

}
