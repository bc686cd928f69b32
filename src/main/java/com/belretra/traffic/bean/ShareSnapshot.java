/*
 * Bundles a title, content text, image URL and page URL and makes them Parcelable so they can
 * travel inside Android Intents or Bundles. writeToParcel writes the four strings in a fixed
 * order, and the private Parcel constructor, reached through CREATOR, reads them back in that same
 * order.
 */
package com.belretra.traffic.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class ShareSnapshot implements Parcelable {

    private String title;
    private String content;
    private String img_url;
    private String html_url;

    public ShareSnapshot() {
    }

    public ShareSnapshot(String title, String content, String img_url, String html_url) {
        this.title = title;
        this.content = content;
        this.img_url = img_url;
        this.html_url = html_url;
    }

    public String getContent() {
        return content;
    }

    public String getHtml_url() {
        return html_url;
    }

    public String getImg_url() {
        return img_url;
    }

    public String getTitle() {
        return title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setHtml_url(String html_url) {
        this.html_url = html_url;
    }

    public void setImg_url(String img_url) {
        this.img_url = img_url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public int describeContents() {
        // Returns 0 because only strings are written and no file descriptors go into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // This order must match the reads in the private constructor exactly, because changing
        // only one side would land values in the wrong fields.
        parcel.writeString(title);
        parcel.writeString(content);
        parcel.writeString(img_url);
        parcel.writeString(html_url);
    }

    /**
     * Android finds this public static field by its name when unparceling, so it must keep the
     * name CREATOR.
     */
    public static final Parcelable.Creator<ShareSnapshot> CREATOR = new Parcelable.Creator<ShareSnapshot>() {
        @Override
        public ShareSnapshot createFromParcel(Parcel parcel) {
            return new ShareSnapshot(parcel);
        }

        @Override
        public ShareSnapshot[] newArray(int size) {
            // Returns an array of the requested size with every slot null, as Parcelable array
            // support requires.
            return new ShareSnapshot[size];
        }

    };

    /**
     * Reads fields in the order writeToParcel writes them, and since writeString and readString
     * both handle null, a null field comes back null.
     */
    private ShareSnapshot(Parcel parcel) {
        title = parcel.readString();
        content = parcel.readString();
        img_url = parcel.readString();
        html_url = parcel.readString();
    }

}
