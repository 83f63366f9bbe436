package com.quaronex.smarttown.dataobject;

/**
 * One bulletin-board entry. time is already formatted for display; serialId is -1 when the
 * bulletin has none.
 */
public class BulletinInfo {
    private String title;
    private String time;
    private String content;
    private int serial_id;

    public BulletinInfo(String title, String time, String content, int serialId) {
        this.title = title;
        this.time = time;
        this.content = content;
        this.serial_id = serialId;
    }

    public String getTitle() {
        return title;
    }

    public String getTime() {
        return time;
    }

    public String getContent() {
        return content;
    }

    public int getSerial_id() {
        return serial_id;
    }
}
