package de.sytalin.basicapp.quiz.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Represents a quiz, which consists of categories of questions.
 */
public class Quiz implements Parcelable {

    @SerializedName("questioncount")
    private int questioncount;

    @SerializedName("successtext")
    private String successtext;

    @SerializedName("categories")
    private List<Category> categories;

    @SerializedName("successcolor")
    private String successcolor;

    @SerializedName("failtext")
    private String failtext;

    @SerializedName("failedcolor")
    private String failedcolor;

    @SerializedName("addinfo")
    private String addinfo;

    public static String KEYURL = "https://www.apps.publisher.example/de/wetterbericht/index";

    public static String KEYKEY = "YOUR_API_KEY";

    public static String USERAGENT = "Geko33";

    private List<Question> shuffeledQuestions;

    /**
     * The countdown length for each quiz question. The unit is set by the code that uses it.
     */
    public final static int COUNTDOWNTIME_QUIZQUESTIONS = 30;

    /**
     * Creates a new instance from an existing object.
     *
     * @param in
     */
    public Quiz(Parcel in) {
        // Read order must match writeToParcel: count, colors and texts interleaved, categories,
        // selected questions, then addinfo. successtext is parcelled, even though the constructor
        // does not take it.
        questioncount = in.readInt();
        successcolor = in.readString();
        successtext = in.readString();
        failedcolor = in.readString();
        failtext = in.readString();
        categories = new ArrayList<>();
        in.readTypedList(categories, Category.CREATOR);
        // The selected questions are parcelled separately from the categories, so after a restore
        // they are distinct objects from the ones inside the categories.
        shuffeledQuestions = new ArrayList<>();
        in.readTypedList(shuffeledQuestions, Question.CREATOR);
        addinfo = in.readString();
    }

    /**
     * Creates a new instance.
     *
     * @param questioncount number of questions for quiz.
     * @param successcolor  quiz's successcolor.
     * @param failedcolor   quiz's failedcolor.
     * @param failtext      quiz's failtext.
     * @param addinfo       additional informations of the quiz
     */
    public Quiz(int questioncount, String successcolor, String failedcolor, String failtext, List<Category> categories, String addinfo) {
        super();
        this.questioncount = questioncount;
        this.successcolor = successcolor;
        this.failedcolor = failedcolor;
        this.failtext = failtext;
        this.categories = categories;
        this.addinfo = addinfo;
    }

    /**
     * Creates an active randomized list for the quiz.
     *
     * @param categories selectedcategories for this quiz
     * @return A list of Question selected random for all selected categories.
     */
    public List<Question> setRandomActiveQuestions(List<Category> categories) {
        // One seed is shared by every shuffle in this call. The category lists are shuffled with
        // equally seeded generators, so lists of the same length are permuted the same way.
        long seed = System.nanoTime();
        int numberCategories = categories.size();
        // This is integer division, so the floor has no effect. For example, 10 questions over 3
        // categories gives 3 questions each. An empty category list throws ArithmeticException.
        int questionsPerCategory = (int) Math.floor(questioncount / numberCategories);
        int questionsTotal = 0;
        List<Question> allQuestions = new ArrayList();
        for (Category category:categories) {
            questionsTotal += category.getQuestions().size();
        }
        for (Category category : categories) {
            List<Question> categoryQuestions = category.getQuestions();
                // The shuffle happens in place on the category's own list, so the category's
                // stored question order changes as a side effect.
                Collections.shuffle(categoryQuestions, new Random(seed));
            int numberNextQuestions = questionsPerCategory;
            // A category with fewer questions than its share gives all of its questions.
            if (questionsPerCategory > categoryQuestions.size())
                numberNextQuestions = categoryQuestions.size();
            for (Question question : categoryQuestions.subList(0, numberNextQuestions)) {
                question.setCategoryName(category.getName());
                allQuestions.add(question);
            }
        }
        /*choose questions random from all categories, if not done so far for at least questioncount*/
        if (questioncount > questionsTotal)
            questioncount = questionsTotal;
        // The remainder left by the integer division, or by short categories, is filled from
        // questions not yet picked. For example, 10 over 3 categories picks 9 first, then 1 more.
        if ((questioncount - allQuestions.size()) > 0 && ((allQuestions.size()) < questionsTotal)) {
            List<Question> lastQuestions = new ArrayList();
            for (Category category : categories) {
                List<Question> categoryQuestions = category.getQuestions();
                // The same seed and the same list reproduce the earlier order, so the first picks
                // stay those already taken. contains relies on Question's identity equality.
                Collections.shuffle(categoryQuestions, new Random(seed));
                for (Question question : categoryQuestions) {
                    question.setCategoryName(category.getName());
                    if (!allQuestions.contains(question))
                        lastQuestions.add(question);
                }
            }
            Collections.shuffle(lastQuestions, new Random(seed));
            // The candidate pool holds questionsTotal minus the picked count, which is at least
            // the gap, because questioncount was capped at questionsTotal.
            for (Question question : lastQuestions.subList(0, questioncount - allQuestions.size())) {
                allQuestions.add(question);
            }
        }
        //here is a permanently shuffle for the quiz questions
        Collections.shuffle(allQuestions, new Random(seed));
        // subList is a view backed by allQuestions, not a copy. questioncount never exceeds its
        // size here, because picks total at most questionsTotal.
        shuffeledQuestions = allQuestions.subList(0, questioncount);
        return shuffeledQuestions;
    }

    /**
     * Get summary of points achieved for the quiz.
     *
     * @return summary of points.
     */
    public int getResult() {
        int sumPointsAchived = 0;
        // This throws if called before setRandomActiveQuestions or a parcel restore, because
        // shuffeledQuestions is still null.
        for (Question question : shuffeledQuestions)
            sumPointsAchived = sumPointsAchived + question.getPointsAchieved();
        return sumPointsAchived;
    }

    /**
     * Get percentage of points achieved for the quiz.
     *
     * @return percentage of points achieved of total quizpoints.
     */
    public int getResultPercentage() {
        int sumPointsAchived = 0;
        int sumPoints = 0;
        for (Question question : shuffeledQuestions) {
            sumPoints = sumPoints + question.getPoints();
            // Full points count only for correctly answered questions. getPointsAchieved is not
            // used here.
            if (question.isCorrectAnswered())
                sumPointsAchived = sumPointsAchived + question.getPoints();
        }
        /*multiplicate numbers first to prevent getting 0 instead of small values from
        divisions of (sumPointsAchived/sumPoints)*100*/
        return (sumPointsAchived*100)/sumPoints;
    }

    /**
     * Get summary of the points of all correctly answered questions.
     *
     * @return summary of points of correctly answered questions.
     */
    public int getResultNoHighscore() {
        int summary = 0;
        for (Question question : shuffeledQuestions) {
            if (question.isCorrectAnswered())
                summary = summary + question.getPoints();
        }
        return summary;
    }

    /**
     * Gets number of questions for this quiz.
     *
     * @return questioncount.
     */
    public int getQuestioncount() {
        return questioncount;
    }

    /**
     * Set number of questions.
     *
     * @param questioncount
     */
    public void setQuestioncount(int questioncount) {
        this.questioncount = questioncount;
    }

    /**
     * Gets quiz's successcolor.
     *
     * @return successcolor.
     */
    public String getSuccesscolor() {
        return successcolor;
    }

    /**
     * Sets quiz's successcolor.
     *
     * @param successcolor
     */
    public void setSuccesscolor(String successcolor) {
        this.successcolor = successcolor;
    }

    /**
     * Gets quiz's successtext.
     *
     * @return successtext
     */
    public String getSuccesstext() {
        return successtext;
    }

    /**
     * Sets quiz's successtext.
     */
    public void setSuccesstext(String successtext) {
        this.successtext = successtext;
    }

    /**
     * Gets quiz's failedcolor.
     *
     * @return failedcolor.
     */
    public String getFailedcolor() {
        return failedcolor;
    }

    /**
     * Sets quiz's failedcolor.
     *
     * @param failedcolor
     */
    public void setFailedcolor(String failedcolor) {
        this.failedcolor = failedcolor;
    }

    /**
     * Gets quiz's failtext
     *
     * @return failtext
     */
    public String getFailtext() {
        return failtext;
    }

    /**
     * Sets quiz's failtext.
     *
     * @param failtext
     */
    public void setFailtext(String failtext) {
        this.failtext = failtext;
    }

    /**
     * Gets the categories of this quiz.
     *
     * @return categories.
     */
    public List<Category> getCategories() {
        return categories;
    }

    /**
     * Sets the categories of this quiz.
     *
     * @param categories
     */
    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }

    /**
     * Gets total of possible points for the quiz.
     *
     * @return total possible quizpoints.
     */
    public int getTotalPoints() {
        int sumPoints = 0;
        for (Question question : shuffeledQuestions)
            sumPoints = sumPoints + question.getPoints();
        return sumPoints;
    }

    /**
     * Gets all wrong answered questions.
     *
     * @return wrongAnsweredQuestiones of this quiz
     */
    public List<Question> getWrongAnsweredQuestions() {
        List<Question> wrongAnsweredQuestions = new ArrayList();
        for (Question question : shuffeledQuestions)
            if (!question.isCorrectAnswered())
                wrongAnsweredQuestions.add(question);
        return wrongAnsweredQuestions;
    }

    /**
     * Gets all shuffeledQuestions of the quiz.
     *
     * @return list with shuffled Questions.
     */
    public List<Question> getShuffeledQuestions() {
        return shuffeledQuestions;
    }

    /**
     * List of things that are handled by this object.
     *
     * @return no special contents.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write this objects properties to a parcel.
     *
     * @param dest
     * @param flags
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(questioncount);
        dest.writeString(successcolor);
        dest.writeString(successtext);
        dest.writeString(failedcolor);
        dest.writeString(failtext);
        dest.writeTypedList(categories);
        dest.writeTypedList(shuffeledQuestions);
        dest.writeString(addinfo);
    }

    public static final Parcelable.Creator<Quiz> CREATOR = new Parcelable.Creator<Quiz>() {
        public Quiz createFromParcel(Parcel in) {
            return new Quiz(in);
        }

        public Quiz[] newArray(int size) {
            return new Quiz[size];
        }
    };

    /**
     * Gets additional informations of the quiz.
     *
     * @return additional informations.
     */
    public String getAddinfo() {
        return addinfo;
    }

    /**
     * Sets additional informations of the quiz.
     *
     * @param addinfo
     */
    public void setAddinfo(String addinfo) {
        this.addinfo = addinfo;
    }
}
