package de.sytalin.basicapp.quiz.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Represents an Answer for a question.
 */
public class Answer implements Parcelable {

    @SerializedName("answer")
    private String answer;

    @SerializedName("image")
    private String image;

    @SerializedName("solution")
    private boolean solution;

    /**
     * Not read from JSON. It holds the user's choice and travels only through the parcel.
     */
    private boolean selected = false;

    public static String ImagePathCore = "/VBM_config/VBMAppCore/VBMUIImages/";

    public static String ImagePathContent = "/VBM_config/VBMAppContent/VBMUIImages/";

    public static String ImageExt = ".png";

    /**
     * Creates a new instance.
     *
     * @param answer
     * @param image
     * @param solution
     */
    public Answer(String answer, String image, boolean solution) {
        super();
        this.answer = answer;
        this.image = image;
        this.solution = solution;
    }

    /**
     * Creates a new instance.
     *
     * @param in
     */
    public Answer(Parcel in) {
        // Fields are read in exactly the order writeToParcel writes them: answer, image, solution,
        // selected. Changing one side without the other shifts every later value.
        answer = in.readString();
        image = in.readString();
        // A boolean travels as one byte. Any non-zero byte reads back as true, matching the 1 or 0
        // written by writeToParcel.
        solution = in.readByte() != 0;
        selected = in.readByte() != 0;
    }

    /**
     * Gets the answer text.
     *
     * @return the answer
     */
    public String getAnswer() {
        return answer;
    }

    /**
     * Sets the answer text.
     *
     * @param answer the answer
     */
    public void setAnswer(String answer) {
        this.answer = answer;
    }

    /**
     * Gets the path to an image.
     *
     * @return an URL.
     */
    public String getImage() {
        return image;
    }

    /**
     * Sets the path to an image.
     *
     * @param image an URL
     */
    public void setImage(String image) {
        this.image = image;
    }

    /**
     * Gets the path to an answerimage.
     *
     * @return an URL.
     */
    public String getImagePath() {
        // An absent image yields an empty string rather than null, so callers can use the result
        // without a null check.
        String path = "";
        String img_tmp = image;
        if (img_tmp != null) {
            // A name with no dot gets the default extension, so "star" becomes "star.png". Any dot
            // anywhere counts as an extension, so "v1.2" is left unchanged.
            if (!img_tmp.contains("."))
                img_tmp = img_tmp + ImageExt;
            // The marker picks the content folder over the core folder. For example,
            // "@content@logo" becomes "/VBM_config/VBMAppContent/VBMUIImages/logo.png".
            if (img_tmp.startsWith("@content@")) {
                // replace strips every occurrence of the marker, not only the leading one.
                path = ImagePathContent + img_tmp.replace("@content@", "");
            } else {
                path = ImagePathCore + img_tmp;
            }
        }
        return path;
    }

    /**
     * Returns the solution flag.
     *
     * @return true, if the answer is a solution, false otherwise.
     */
    public boolean isSolution() {
        return solution;
    }

    /**
     * Sets the solution flag.
     *
     * @param solution true if this answer is a solution.
     */
    public void setSolution(boolean solution) {
        this.solution = solution;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(answer);
        dest.writeString(image);
        dest.writeByte((byte) (solution ? 1 : 0));
        dest.writeByte((byte) (selected ? 1 : 0));
    }

    public static final Parcelable.Creator<Answer> CREATOR = new Parcelable.Creator<Answer>() {
        public Answer createFromParcel(Parcel in) {
            return new Answer(in);
        }

        public Answer[] newArray(int size) {
            return new Answer[size];
        }
    };

    /**
     * Determines, if the answer is checked.
     *
     * @return true, if the answer is selected, false otherwise.
     */
    public boolean isSelected() {
        return selected;
    }

    /**
     * Sets the selected flag.
     *
     * @param selected True, if the answer is selected, false otherwise.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
