/*
 * Holds the voting state of one quiz: its id, total votes, the voted and expired flags and the
 * answer array. Gson fills it from JSON keys, and updateQuizParams later refreshes answers,
 * totalVotes and voted from an org.json vote response, again using Gson for the answer array.
 */
package com.fentenex.moovz.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class QuizXtraData implements Serializable {

    private static final long serialVersionUID = 15331727082004756L;

    @SerializedName("quiz_id")
    private String quizId;

    @SerializedName("total_voted")
    private int totalVotes;

    @SerializedName("voted")
    private boolean voted;

    @SerializedName("expired")
    private boolean expired;

    /**
     * Null until JSON or a setter supplies it. equals and hashCode compare it element by element
     * through Arrays, relying on QuizAnswer's own equals and hashCode.
     */
    @SerializedName("answers")
    private QuizAnswer[] answers;

    public QuizXtraData() {
    }

    public QuizXtraData(String quizId, int totalVotes, boolean voted, boolean expired,
                        QuizAnswer[] answers) {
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
     * Update quiz voting response data
     */
    public void updateQuizParams(JSONObject quizParams, boolean isVoted) {
        try {
            if (quizParams.has("answers")) {
                answers = new Gson().fromJson(quizParams.getString("answers"),
                        QuizAnswer[].class);
            }
            totalVotes = quizParams.optInt("total_voted", 0);
            voted = isVoted;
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
