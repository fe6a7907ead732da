/*
 * Holds a quiz's vote state (id, total votes, whether the user voted, whether it expired, and the
 * answers) as mapped from JSON by Gson, and refreshes it from a later JSON response through
 * updateQuizParams. Equality and hashing cover every field, comparing answers element by element.
 */
package com.fentenex.core.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class QuizXtraData implements Serializable {

    private static final long serialVersionUID = 15_331_727_082_004_756L;

    @SerializedName("quiz_id")
    private String quizId;
    @SerializedName("total_voted")
    private int totalVotes;
    @SerializedName("voted")
    private boolean voted;
    @SerializedName("expired")
    private boolean expired;

    /**
     * Kept as an array, so equals, hashCode and toString go through Arrays to use the elements
     * rather than the array reference.
     */
    @SerializedName("answers")
    private QuizAnswer[] answers;

    public QuizXtraData() {

    }

    public QuizXtraData(String quizId, int totalVotes, boolean voted, boolean expired, QuizAnswer[] answers) {
        this.quizId = quizId;
        this.totalVotes = totalVotes;
        this.voted = voted;
        this.expired = expired;
        this.answers = answers;
    }

    public String getQuizId() {
        return quizId;
    }

    public void setQuizId(String quizId) {
        this.quizId = quizId;
    }

    public int getTotalVotes() {
        return totalVotes;
    }

    public void setTotalVotes(int totalVotes) {
        this.totalVotes = totalVotes;
    }

    public boolean isVoted() {
        return voted;
    }

    public void setVoted(boolean voted) {
        this.voted = voted;
    }

    public boolean isExpired() {
        return expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public QuizAnswer[] getAnswers() {
        return answers;
    }

    public void setAnswers(QuizAnswer[] answers) {
        this.answers = answers;
    }

    /**
     * Answers are replaced only when the key exists, by parsing its text with a new Gson into a
     * QuizAnswer array. totalVotes is always overwritten and falls back to 0 when total_voted is
     * absent. voted comes from the argument, not the JSON, and quizId and expired are left alone.
     */
    public void updateQuizParams(JSONObject jsonObject, boolean voted) {
        try {
            if (jsonObject.has("answers")) {
                String answers = jsonObject.getString("answers");
                this.answers = new Gson().fromJson(answers, QuizAnswer[].class);
            }
            this.totalVotes = jsonObject.optInt("total_voted", 0);
            this.voted = voted;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        QuizXtraData that = (QuizXtraData) o;

        if (totalVotes != that.totalVotes) return false;
        if (voted != that.voted) return false;
        if (expired != that.expired) return false;
        if (quizId != null ? !quizId.equals(that.quizId) : that.quizId != null) return false;
        // Each element is compared with QuizAnswer's own equals.
        return Arrays.equals(answers, that.answers);

    }

    @Override
    public int hashCode() {
        int result = quizId != null ? quizId.hashCode() : 0;
        result = 31 * result + totalVotes;
        result = 31 * result + (voted ? 1 : 0);
        result = 31 * result + (expired ? 1 : 0);
        result = 31 * result + Arrays.hashCode(answers);
        return result;
    }

    @Override
    public String toString() {
        return "QuizXtraData{" +
                "quizId='" + quizId + '\'' +
                ", totalVotes=" + totalVotes +
                ", voted=" + voted +
                ", expired=" + expired +
                ", answers=" + Arrays.toString(answers) +
                '}';
    }
}
