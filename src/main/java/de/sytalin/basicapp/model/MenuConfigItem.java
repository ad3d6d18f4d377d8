/*
 * One menu entry that Gson reads from JSON and Android passes between components as a Parcelable.
 * It carries a title, normal and selected image names, head and foot HTML strings, and a
 * MenuConfigItemDetail whose child list holds further MenuConfigItems, so menus nest. getImagePath
 * turns the image name into a file path under one of two image folders. The Parcel constructor
 * must read fields in the order writeToParcel writes them.
 */
package de.sytalin.basicapp.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class MenuConfigItem implements Parcelable {

    //<editor-fold desc="Properties">
    @SerializedName("Title")
    private String title;

    @SerializedName("Image")
    private String image;

    public static String ImagePath = "/VBMUIImages/";

    /**
     * getImagePath appends this to image names that contain no dot.
     */
    public static String ImageExt = ".png";

    public static String ImagePathCore = "/VBM_config/VBMAppCore/VBMUIImages/";

    public static String ImagePathContent = "/VBM_config/VBMAppContent/VBMUIImages/";

    @SerializedName("cstdetailheadhtml")
    private String cstdetailheadhtml;

    @SerializedName("cstdetailfoothtml")
    private String cstdetailfoothtml;

    @SerializedName("SelectedImage")
    private String selectedImage;

    @SerializedName("Detail")
    private MenuConfigItemDetail detail;
    //</editor-fold>

    //<editor-fold desc="Constructor" >
    public MenuConfigItem() {
        // An item built this way has only empty strings and an empty detail, never nulls, until
        // Gson or a setter replaces them.
        this("", "", "", "", "", new MenuConfigItemDetail());
    }

    public MenuConfigItem(String title, String image, String selectedImage, String cstdetailheadhtml, String cstdetailfoothtml, MenuConfigItemDetail detail) {
        this.title = title;
        this.image = image;
        this.selectedImage = selectedImage;
        this.detail = detail;
        this.cstdetailfoothtml=cstdetailfoothtml;
        this.cstdetailheadhtml=cstdetailheadhtml;

    }

    /**
     * The read order is title, image, selectedImage, head HTML, foot HTML, then detail. It matches
     * writeToParcel exactly; changing one side alone shifts every later field.
     */
    public MenuConfigItem(Parcel in) {
        title = in.readString();
        image = in.readString();
        selectedImage = in.readString();
        cstdetailheadhtml = in.readString();
        cstdetailfoothtml = in.readString();
        detail = in.readParcelable(MenuConfigItemDetail.class.getClassLoader());
    }
    //</editor-fold>

    //<editor-fold desc="Getter / Setter">
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImage() {
        // A missing image reads as "". getImagePath below works from the raw field instead.
        return image != null ? image : "";
    }

    public String getImagePath() {
        String path = "";
        // Example: "logo" has no dot, so it becomes "logo.png" and maps to
        // "/VBM_config/VBMAppCore/VBMUIImages/logo.png". "@content@logo" becomes
        // "/VBM_config/VBMAppContent/VBMUIImages/logo.png". A null image yields "".
        String img_tmp=image;

        if (img_tmp != null) {

            // The extension check runs on the name while it still has the prefix, so any dot
            // anywhere in the name skips the ".png".
            if (img_tmp.contains(".")==false) {
                img_tmp+=ImageExt;
            }

            if (img_tmp.startsWith("@content@")) {
                // replace drops every occurrence of the marker, not only the leading one.
                path = ImagePathContent + img_tmp.replace("@content@",  "");
            } else {
                path = ImagePathCore + img_tmp;
            }
        }
        return path;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getSelectedImage() {
        return selectedImage;
    }

    public void setSelectedImage(String selectedImage) {
        this.selectedImage = selectedImage;
    }

    public MenuConfigItemDetail getDetail() {
        return detail;
    }

    public void setDetail(MenuConfigItemDetail detail) {
        this.detail = detail;
    }


    public String getCstdetailheadhtml() {
        return cstdetailheadhtml;
    }

    public void setCstdetailheadhtml(String cstdetailheadhtml) {
        this.cstdetailheadhtml = cstdetailheadhtml;
    }

    public String getCstdetailfoothtml() {
        return cstdetailfoothtml;
    }

    public void setCstdetailfoothtml(String cstdetailfoothtml) {
        this.cstdetailfoothtml = cstdetailfoothtml;
    }


    //</editor-fold>

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(image);
        dest.writeString(selectedImage);
        dest.writeString(cstdetailheadhtml);
        dest.writeString(cstdetailfoothtml);
        // writeParcelable records the detail's class name. The reading constructor's
        // readParcelable therefore needs MenuConfigItemDetail's class loader to find its CREATOR.
        dest.writeParcelable(detail, 0);
    }

    /**
     * Android rebuilds parcelled items through this static CREATOR. MenuConfigItemDetail also
     * passes it to readTypedList to restore its child items.
     */
    public static final Parcelable.Creator<MenuConfigItem> CREATOR = new Parcelable.Creator<MenuConfigItem>() {
        public MenuConfigItem createFromParcel(Parcel in) {
            return new MenuConfigItem(in);
        }

        public MenuConfigItem[] newArray(int size) {
            return new MenuConfigItem[size];
        }
    };

}
