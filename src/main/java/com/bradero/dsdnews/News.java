/*
 * Holds one news item's time and text, plus a read flag that starts as notReaded and becomes
 * isReaded once the item is handed to speech.
 */
package com.bradero.dsdnews;

public class News {
    private String time;
    private String content;

    private int readStatus;
    public static final int isReaded = 1;
    public static final int notReaded = 0;

    public News(String time, String content) {
        this.time = time;
        this.content = content;
        readStatus = notReaded;
    }

    public String getTime() {
        return time;
    }

    public String getContent() {
        return content;
    }

    public int getReadStatus() {
        return readStatus;
    }

    public void setReadStatus(int readStatus) {
        this.readStatus = readStatus;
    }
}
