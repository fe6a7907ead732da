/*
 * Fields shared by batsmen and bowlers, filled by Gson from the JSON keys name, public_user_id,
 * runs and is_active. Batsman and Bowler extend this class and chain their equals and hashCode
 * through the versions here, so all four fields take part in every subclass comparison.
 */
package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BasePlayer implements Serializable {

    @SerializedName("name")
    private String name;

    @SerializedName("public_user_id")
    private String userId;

    @SerializedName("runs")
    private int runs;

    /**
     * Gson sets the field directly by its key, so the accessor names isActive and setActive have
     * no effect on mapping.
     */
    @SerializedName("is_active")
    private boolean isActive;

    public BasePlayer() {
    }

    public BasePlayer(String name, String userId, int runs, boolean isActive) {
        this.name = name;
        this.userId = userId;
        this.runs = runs;
        this.isActive = isActive;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getRuns() {
        return runs;
    }

    public void setRuns(int runs) {
        this.runs = runs;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Using getClass rather than instanceof means a Batsman never equals a Bowler or a plain
        // BasePlayer, even when these four fields match.
        if (o == null || getClass() != o.getClass()) return false;

        BasePlayer that = (BasePlayer) o;

        if (runs != that.runs) return false;
        if (isActive != that.isActive) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        return !(userId != null ? !userId.equals(that.userId) : that.userId != null);

    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (userId != null ? userId.hashCode() : 0);
        result = 31 * result + runs;
        // true adds 1 and false adds 0. For example, with name and userId null, runs 10 and active
        // true, the steps give 0, 0, 10, then 10·31 + 1 = 311.
        result = 31 * result + (isActive ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "BasePlayer{" +
                "name='" + name + '\'' +
                ", userId='" + userId + '\'' +
                ", runs=" + runs +
                ", isActive=" + isActive +
                '}';
    }
}
