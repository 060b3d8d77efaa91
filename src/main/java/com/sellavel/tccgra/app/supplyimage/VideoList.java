/*
 * Holds one video entry's number, original file name, creation time and deletion flag, all kept as
 * strings and set through the constructor or the setters.
 */
package com.sellavel.tccgra.app.supplyimage;

public class VideoList {
    private String VIDEO_NO; //影片編號
    private String FILE_ONAME;
    private String CR_DATE; //建立時間
    /**
     * The deletion flag is a String rather than a boolean, and its value is never checked here.
     */
    private String IS_DEL; //是否刪除

    public VideoList(String VideoNo, String FileOName, String CrDate, String IsDel) {
        this.VIDEO_NO = VideoNo;
        this.FILE_ONAME = FileOName;
        this.CR_DATE = CrDate;
        this.IS_DEL = IsDel;
    }

    public String getVideoNo() {
        return VIDEO_NO;
    }

    public void setVideoNo(String VideoNo) {
        this.VIDEO_NO = VideoNo;
    }

    public String getFileOName() {
        return FILE_ONAME;
    }

    public void setFileOName(String FileOName) {
        this.FILE_ONAME = FileOName;
    }

    public String getCrDate() {
        return CR_DATE;
    }

    public void setCrDate(String CrDate) {
        this.CR_DATE = CrDate;
    }

    public String getIsDel() {
        return IS_DEL;
    }

    public void setIsDel(String IsDel) {
        this.IS_DEL = IsDel;
    }
}
