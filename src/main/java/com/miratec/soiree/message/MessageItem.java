/*
 * Holds one push message (text, description, detail and image URLs, timestamp and read flag) and
 * converts it to and from JSON with matching keys so MessageCache can persist it. Items order by
 * timestamp, newest first.
 */
package com.miratec.soiree.message;

import org.json.JSONObject;

public class MessageItem implements Comparable {

    private boolean unread;
    private String message;
    private String detailUrl;
    private String desc;
    private String imgUrl;
    private long timeStamp;


    /**
     * Missing keys become empty strings and a zero timestamp through optString and optLong; the
     * read flag comes in as a separate argument rather than from this JSON.
     */
    public MessageItem(JSONObject item, boolean unread) {
        setMessage(item.optString("message"));
        setDetailUrl(item.optString("detail_url"));
        setImgUrl(  item.optString("img_url"));
        setDesc(item.optString("desc"));
        setTimeStamp(item.optLong("time_stamp"));
        setUnread(unread);
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    @Override
    public int compareTo(Object another) {
        // Comparing with anything but a MessageItem throws ClassCastException from the cast.
        return compareByTime((MessageItem)another);
    }

    // 按时间倒序，新消息在前
    public int compareByTime(MessageItem item) {
        // Example: for timestamps 5 and 9, the item stamped 5 compared with the one stamped 9
        // returns 1, so the item stamped 9 sorts first.
        if (getTimeStamp() == item.getTimeStamp()) {
            return 0;
        }

        if (getTimeStamp() < item.getTimeStamp()) {
            return 1;
        }
        return -1;
    }

    public boolean isUnread() {
        return unread;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    public void setDetailUrl(String detailUrl) {
        this.detailUrl = detailUrl;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }


    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("message", this.message);
            object.put("detail_url", this.detailUrl);
            object.put("desc", this.desc);
            object.put("img_url", this.imgUrl);
            object.put("time_stamp", this.timeStamp);
            // unread is written so MessageCache can restore it with optBoolean on reload.
            object.put("unread",this.unread);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return object;
    }

}
