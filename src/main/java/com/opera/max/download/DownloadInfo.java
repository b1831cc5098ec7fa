/*
 * Holds the state of one download (url, file name, finished flag, mineType, and the etag and
 * lastModified values) and converts it to and from a JSON string. toJson writes all six fields.
 * fromJson reads back only etag, isFinished, lastModified and mineType, so url and fileName keep
 * whatever values are already set. Both methods catch every exception and discard it.
 */
package com.opera.max.download;

import java.io.Serializable;

import org.json.JSONObject;

public class DownloadInfo implements Serializable {
    private String url;
    private String fileName;
    private boolean finished;
    private String mineType;
    private String etag;
    private String lastModified;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public void setMineType(String mineType) {
        this.mineType = mineType;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * A key missing from the JSON leaves its field unchanged. A parse failure or wrong value type
     * throws inside the try, which stops reading at that key but keeps the fields already
     * assigned.
     */
    public void fromJson(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);

            if (jsonObject.has(JsonKey.etag.name())) {
                this.setEtag(jsonObject.getString(JsonKey.etag.name()));
            }

            if (jsonObject.has(JsonKey.isFinished.name())) {
                this.setFinished(jsonObject.getBoolean(JsonKey.isFinished.name()));
            }

            if (jsonObject.has(JsonKey.lastModified.name())) {
                this.setLastModified(jsonObject.getString(JsonKey.lastModified.name()));
            }

            if (jsonObject.has(JsonKey.mineType.name())) {
                this.setMineType(jsonObject.getString(JsonKey.mineType.name()));
            }

        } catch (Exception e) {

        }
    }

    public String toJson() {
        JSONObject jsonObject = new JSONObject();
        // Starts empty so that a failure while building returns an empty string rather than null.
        String json = "";
        try {
            // Null strings are written as "" so that the key is always present in the output.
            jsonObject.put(JsonKey.etag.name(), (this.etag == null)? "": this.etag);
            // fileName gets no null default. With org.json, putting a null value removes the
            // mapping, so a null name leaves the key out.
            jsonObject.put(JsonKey.fileName.name(), this.getFileName());
            jsonObject.put(JsonKey.isFinished.name(), this.isFinished());
            jsonObject.put(JsonKey.lastModified.name(), (this.lastModified == null)? "": this.lastModified);
            jsonObject.put(JsonKey.mineType.name(), (this.mineType == null)? "": this.mineType);
            jsonObject.put(JsonKey.url.name(), (this.url == null)? "": this.url);
            json = jsonObject.toString();
        } catch (Exception e) {

        }
        return json;
    }

    /**
     * Each constant's name() is used as the JSON key. Renaming a constant therefore changes the
     * stored format, and strings written earlier would no longer be read.
     */
    private enum JsonKey{
        fileName,
        etag,
        lastModified,
        isFinished,
        mineType,
        url
    }
}
