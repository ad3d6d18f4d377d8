package de.sytalin.basicapp.quiz.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a category of questions.
 */
public class Category implements Parcelable {

    /**
     * The serialized names are the JSON keys Gson fills these fields from.
     */
    @SerializedName("name")
    private String name;

    @SerializedName("questions")
    private List<Question> questions;

    /**
     * Creates a new instance.
     *
     * @param name
     * @param questions
     */
    public Category(String name, List<Question> questions) {
        this.name = name;
        this.questions = questions;
    }

    /**
     * Creates a new instance from an existing object.
     *
     * @param in
     */
    public Category(Parcel in) {
        // Reads in the order writeToParcel writes: the name, then the questions.
        name = in.readString();
        // readTypedList fills a given list. A list written as null comes back empty, not null.
        questions = new ArrayList<>();
        in.readTypedList(questions, Question.CREATOR);
    }

    /**
     * Gets the name of the category.
     *
     * @return the name.
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the questions of the category.
     *
     * @return the questions.
     */
    public List<Question> getQuestions() {
        return questions;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        // The questions are written with their own writeToParcel and read back through
        // Question.CREATOR.
        dest.writeTypedList(questions);
    }

    public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        public Category[] newArray(int size) {
            return new Category[size];
        }
    };
}
