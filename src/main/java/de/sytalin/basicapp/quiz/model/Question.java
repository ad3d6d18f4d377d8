package de.sytalin.basicapp.quiz.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a question of a specific category.
 */
public class Question implements Parcelable {

    @SerializedName("question")
    private String question;

    @SerializedName("addinfo")
    private String addinfo;

    @SerializedName("image")
    private String image;

    @SerializedName("number")
    private String number;

    @SerializedName("points")
    private int points;

    @SerializedName("answers")
    private List<Answer> answers;

    /**
     * Remaining time for this question. It has no JSON key and is kept only across parcelling.
     */
    private long timeLeft;

    private boolean answered = false;

    private boolean correctAnswered = false;

    private int pointsAchieved = 0;

    /**
     * Starts empty. Quiz.setRandomActiveQuestions fills it with the owning category's name.
     */
    private String categoryName = "";

    public static String ImagePathCore = "/VBM_config/VBMAppCore/VBMUIImages/";

    public static String ImagePathContent = "/VBM_config/VBMAppContent/VBMUIImages/";

    public static String ImageExt = ".png";

    /**
     * Creates a new instance.
     *
     * @param question
     * @param points
     * @param addinfo
     * @param answers
     * @param image
     */
    public Question(String question, int points, String addinfo, List<Answer> answers, String image, String number) {
        super();
        this.question = question;
        this.points = points;
        this.addinfo = addinfo;
        this.answers = answers;
        this.image = image;
        this.number = number;
    }

    /**
     * Creates a new instance from an existing object.
     *
     * @param in
     */
    public Question(Parcel in) {
        // Read order must match writeToParcel field for field.
        question = in.readString();
        points = in.readInt();
        addinfo = in.readString();
        // The list is created before readTypedList so that it has a target to fill. After
        // unparcelling it is never null, even when it was written as null.
        answers = new ArrayList<>();
        in.readTypedList(answers, Answer.CREATOR);
        image = in.readString();
        answered = in.readByte() != 0;
        correctAnswered = in.readByte() != 0;
        pointsAchieved = in.readInt();
        timeLeft = in.readLong();
        categoryName = in.readString();
        number = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(question);
        dest.writeInt(points);
        dest.writeString(addinfo);
        // The typed list writes each Answer with its own writeToParcel, so Answer's field order is
        // part of this format as well.
        dest.writeTypedList(answers);
        dest.writeString(image);
        dest.writeByte((byte) (answered ? 1 : 0));
        dest.writeByte((byte) (correctAnswered ? 1 : 0));
        dest.writeInt(pointsAchieved);
        dest.writeLong(timeLeft);
        dest.writeString(categoryName);
        dest.writeString(number);

    }

    public static final Parcelable.Creator<Question> CREATOR = new Parcelable.Creator<Question>() {
        public Question createFromParcel(Parcel in) {
            return new Question(in);
        }

        public Question[] newArray(int size) {
            return new Question[size];
        }
    };

    /**
     * Gets the question text.
     *
     * @return a question.
     */
    public String getQuestion() {
        return question;
    }

    /**
     * Sets the question text.
     *
     * @param question
     */
    public void setQuestion(String question) {
        this.question = question;
    }

    /**
     * Gets the possible points achieved by answer this question.
     *
     * @return an amount of points for this question.
     */
    public int getPoints() {
        return points;
    }

    /**
     * Sets the possible points achieved by answer this question.
     *
     * @param points
     */
    public void setPoints(int points) {
        this.points = points;
    }

    /**
     * Gets additional informations.
     *
     * @return additional informations.
     */
    public String getAddinfo() {
        return addinfo;
    }

    /**
     * Sets additional informations.
     *
     * @param addinfo
     */
    public void setAddinfo(String addinfo) {
        this.addinfo = addinfo;
    }

    /**
     * Gets the possible answers for this question.
     *
     * @return A list of possible answers.
     */
    public List<Answer> getAnswers() {
        return answers;
    }

    /**
     * Sets the possible answers for this question.
     *
     * @param answers
     */
    public void setAnswers(List<Answer> answers) {
        this.answers = answers;
    }

    /**
     * Gets the optional path to an image.
     *
     * @return an URL.
     */
    public String getImage() {
        return image;
    }

    /**
     * Sets the optional path to an image.
     *
     * @param image an URL.
     */
    public void setImage(String image) {
        this.image = image;
    }

    /**
     * Is this question already answered?
     *
     * @return true, if this question is already answered.
     * <code>false</code> otherwise.
     */
    public boolean isAnswered() {
        return answered;
    }

    /**
     * Sets the state of this question, if it is answered.
     *
     * @param answered
     */
    public void setAnswered(boolean answered) {
        this.answered = answered;
    }

    /**
     * Is this question correct answered?
     *
     * @return true, if this question is correct answered.
     * <code>false</code> otherwise.
     */
    public boolean isCorrectAnswered() {
        return correctAnswered;
    }

    /**
     * Sets this question correctAnswered.
     *
     * @param correctAnswered
     */
    public void setCorrectAnswered(boolean correctAnswered) {
        this.correctAnswered = correctAnswered;
    }

    /**
     * Gets the points achieved for this question.
     *
     * @return the points achieved.
     */
    public int getPointsAchieved() {
        return pointsAchieved;
    }

    /**
     * Sets the points achieved for this question.
     *
     * @param pointsAchieved
     */
    public void setPointsAchieved(int pointsAchieved) {
        this.pointsAchieved = pointsAchieved;
    }

    /**
     * Gets the path to a questionimage.
     *
     * @return an URL.
     */
    public String getImagePath() {
        // Same path rules as Answer.getImagePath. A name without a dot gets ".png" appended. The
        // "@content@" prefix selects the content folder, and any other name goes to the core
        // folder. A null image gives "".
        String path = "";
        String img_tmp = image;
        if (img_tmp != null) {
            if (!img_tmp.contains("."))
                img_tmp = img_tmp + ImageExt;
            if (img_tmp.startsWith("@content@")) {
                path = ImagePathContent + img_tmp.replace("@content@", "");
            } else {
                path = ImagePathCore + img_tmp;
            }
        }
        return path;
    }

    /**
     * Gets the timeleft of this question.
     *
     * @return the time.
     */
    public long getTimeLeft() {
        return timeLeft;
    }

    /**
     * Sets the timeleft of this question.
     *
     * @param timeLeft
     */
    public void setTimeLeft(long timeLeft) {
        this.timeLeft = timeLeft;
    }

    /**
     * Get name of category, which this question is for.
     *
     * @return name of the category.
     */
    public String getCategoryName() {
        return categoryName;
    }

    /**
     * Sets the name of the category, which this question is for.
     */
    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    /**
     * Get number, if provided.
     *
     * @return the number, null if none.
     */
    public String getNumber() {
        return number;
    }

    /**
     * Sets the number of the question.
     */
    public void setNumber(String number) {
        this.number = number;
    }

}
