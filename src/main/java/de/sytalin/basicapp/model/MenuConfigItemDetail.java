/*
 * Describes what a menu entry opens: a type string, a URL, a list of child MenuConfigItems, and
 * HTML content with a plaintext variant. content, contentPlaintext and isCore carry no annotation,
 * so Gson maps them by their Java field names. getStrippedContent derives display text from the
 * HTML, and isCore() derives its answer mainly from the URL. This class and MenuConfigItem parcel
 * each other in turn, so a whole menu tree travels in one Parcel.
 */
package de.sytalin.basicapp.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class MenuConfigItemDetail implements Parcelable {


    //<editor-fold desc="Props">
    @SerializedName("Type")
    private String type;

    @SerializedName("URL")
    private String url;

    @SerializedName("ListItems")
    private ArrayList<MenuConfigItem> listItems;

    /**
     * content starts as "" because getHtmlContent and getStrippedContent call length() on it with
     * no null check. It must stay non-null.
     */
    private String content = "";
    private String contentPlaintext = "";

    /**
     * This stored flag only decides isCore() when url is blank.
     */
    private boolean isCore;

    //</editor-fold>

    //<editor-fold desc="Constructor">
    public MenuConfigItemDetail(String type, String url, ArrayList<MenuConfigItem> listItems, String content) {
        this.type = type;
        this.url = url;
        this.listItems = listItems;
        this.content = content;
        this.contentPlaintext = "";
        this.isCore = false;

    }

    public MenuConfigItemDetail(String type, String url, ArrayList<MenuConfigItem> listItems, String content, String contentplaintext, boolean isCore) {
        this.type = type;
        this.url = url;
        this.listItems = listItems;
        this.content = content;
        this.contentPlaintext = contentplaintext;
        this.isCore = isCore;

    }

    public MenuConfigItemDetail() {
        this("", "", new ArrayList<MenuConfigItem>(), "");
    }

    /**
     * The read order is type, url, content, contentPlaintext, the flag byte, then the child list.
     * This differs from the constructor's parameter order and must match writeToParcel.
     */
    public MenuConfigItemDetail(Parcel in) {
        type = in.readString();
        url = in.readString();
        content = in.readString();
        contentPlaintext = in.readString();
        // The boolean travels as a single byte, 1 or 0. Any non-zero byte reads as true.
        isCore = in.readByte() != 0;

        // readTypedList fills a list that already exists, so an empty one is created first.
        listItems = new ArrayList<MenuConfigItem>();
        in.readTypedList(listItems, MenuConfigItem.CREATOR);
    }
    //</editor-fold>

    //<editor-fold desc="Gettter/Setter">
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
    //</editor-fold>

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(url);
        dest.writeString(content);
        dest.writeString(contentPlaintext);
        dest.writeByte((byte) (isCore ? 1 : 0));
        // Each child is written by MenuConfigItem.writeToParcel, which in turn writes its own
        // detail. Nested menus are therefore written recursively.
        dest.writeTypedList(listItems);
    }

    public static final Parcelable.Creator<MenuConfigItemDetail> CREATOR = new Parcelable.Creator<MenuConfigItemDetail>() {
        public MenuConfigItemDetail createFromParcel(Parcel in) {
            return new MenuConfigItemDetail(in);
        }

        public MenuConfigItemDetail[] newArray(int size) {
            return new MenuConfigItemDetail[size];
        }
    };

    public ArrayList<MenuConfigItem> getListItems() {
        return listItems;
    }

    public void setListItems(ArrayList<MenuConfigItem> listItems) {
        this.listItems = listItems;
    }

    public String getHtmlContent() {
        String returnString = "";
        if (content.length() > 0) {
            returnString = content;
        }
        return returnString;
    }

    /**
     * Example: "<p>Hi<br/>there</p><style>p{}</style>" becomes
     * "<p>Hi[break]there</p>[break]<style>p{}</style>". Next the style block goes, then the tags,
     * leaving "Hi[break]there[break]", which returns as "Hi\nthere\n". Style and script blocks are
     * removed before the general tag strip so their inner text disappears too. HTML entities are
     * left as they are.
     */
    public String getStrippedContent() {
        String returnString = "";
        if (content.length() > 0) {
            // Line breaks are marked with "[break]" before tags are removed, because the tag
            // removal would otherwise lose them. "(?s)" lets style and script blocks span lines.
            returnString = content
                    .replaceAll("</div>", "</div>[break]")
                    .replaceAll("</p>", "</p>[break]")
                    .replaceAll("<br\\s*/?>", "[break]")
                    .replaceAll("(?s)<style[^>]*>(.*?)<\\s*/\\s*style>", "")
                    .replaceAll("(?s)<script[^>]*>(.*?)<\\s*/\\s*script>", "")
                    .replaceAll("\\<.*?>", "")
                    .replaceAll("\\[break\\]", "\n");
        }


        return returnString;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContentPlaintext() {
        return contentPlaintext;
    }

    public void setContentPlaintext(String contentPlaintext) {
        this.contentPlaintext = contentPlaintext;
    }

    public boolean isCore() {
        return this.url.trim().length()>0?this.url.contains("@content@")==false:this.isCore;
    }

    public void setCore(boolean value) {
        this.isCore = value;
    }


}
