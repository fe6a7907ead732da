/*
 * Keeps the per-gender orientation selections as a list and builds it from JSON, from a caller's
 * list or from fixed defaults. Every constructor that takes input and the setter run cleanValues,
 * which drops unknown genders and any orientation not allowed for its gender. Mutators find
 * entries by gender code and edit them in place. toJsonString writes the bare array that the JSON
 * constructor reads back. isValid expects exactly three entries that together hold at least one
 * orientation.
 */
package com.fentenex.moovz.model;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GenderOrientationList
{
    @SerializedName("genders_orientations")
    private List<GenderOrientation> genderOrientations;

    public GenderOrientationList()
    {
        genderOrientations = new ArrayList<>();
    }

    /**
     * Null or empty input falls back to clear(), so the list starts with three empty gender
     * entries instead of staying null.
     */
    public GenderOrientationList(String json)
    {
        if (!TextUtils.isEmpty(json))
        {
            Gson gson = new Gson();
            GenderOrientation[] genderOrientations1 = gson.fromJson(json, GenderOrientation[].class);
            genderOrientations = new ArrayList<>(Arrays.asList(genderOrientations1));
            cleanValues();
        }else
        {
            clear();
        }
    }

    /**
     * Keeps and prunes the caller's list in place, so that list must be mutable and is changed for
     * the caller too.
     */
    public GenderOrientationList(List<GenderOrientation> genderOrientations){
        this.genderOrientations = genderOrientations;
        cleanValues();
    }

    public List<GenderOrientation> getGenderOrientations()
    {
        return genderOrientations;
    }

    public void setGenderOrientations(List<GenderOrientation> genderOrientations)
    {
        this.genderOrientations = genderOrientations;
        cleanValues();
    }

    /**
     * Adds the orientation to the first entry with a matching gender; transSelection is used only
     * when a new entry has to be created, and an existing entry keeps its own trans value.
     * cleanValues is not run here, so a code not allowed for that gender stays until the next
     * clean. Example: adding (2, 6, 1) to the cleared default appends 6 to the female entry.
     */
    public void addGenderOrientation(int gender, int orientation, int transSelection)
    {
        for(GenderOrientation genderOrientation : genderOrientations)
        {
            if (genderOrientation.getGender() == gender)
            {
                genderOrientation.addOrientation(orientation);
                return;
            }
        }

        List<Integer> orientationList = new ArrayList<>();
        orientationList.add(orientation);
        GenderOrientation genderOrientation = new GenderOrientation(gender, orientationList, transSelection);
        genderOrientations.add(genderOrientation);
    }

    /**
     * Searches from the end, so with duplicate gender entries the last one is changed, and only
     * one occurrence of the orientation is removed.
     */
    public void removeGenderOrientation(int gender, int orientation)
    {
        for(int i = genderOrientations.size() - 1 ; i>=0 ; i--)
        {
            GenderOrientation genderOrientation = genderOrientations.get(i);
            if (genderOrientation.getGender() == gender)
            {
                genderOrientation.removeOrientation(orientation);
                return;
            }
        }
    }

    /**
     * Empties the entry's orientations but keeps the entry, so the list keeps its three entries
     * for isValid.
     */
    public void removeGender(int gender){
        for(int i = genderOrientations.size() - 1 ; i>=0 ; i--)
        {
            GenderOrientation genderOrientation = genderOrientations.get(i);
            if (genderOrientation.getGender() == gender)
            {
                genderOrientation.setOrientations(new ArrayList<Integer>());
                return;
            }
        }
    }

    /**
     * Applies one trans value to every gender entry.
     */
    public void setTransSelection(int transSelection){
        for(GenderOrientation genderOrientation : genderOrientations)
        {
            genderOrientation.setTrans(transSelection);
        }
    }

    public void cleanValues(){
        // Walks backwards so that removing index i does not shift entries that are still to be
        // checked.
        for( int i = genderOrientations.size() - 1 ; i >= 0 ; i--){
            GenderOrientation genderOrientation = genderOrientations.get(i);
            if (genderOrientation == null || !checkGender(genderOrientation.getGender()))
            {
                genderOrientations.remove(i);
                continue;
            }
            // Also walks backwards, because remove(j) with an int removes by position and would
            // otherwise skip the element after each removal.
            for (int j = genderOrientation.getOrientations().size() - 1 ; j >= 0 ; j--)
            {
                int orientation = genderOrientation.getOrientations().get(j);
                switch (genderOrientation.getGender())
                {
                    // Female keeps codes 2, 5, 6, 7, 8 and 9, which is every code except 1.
                    // Example: [1, 6] becomes [6].
                    case GenderOrientation.GENDER_FEMALE:
                        if (!(
                            (orientation == GenderOrientation.ORIENTATION_STRAIGHT ||
                                orientation == GenderOrientation.ORIENTATION_UNDEFINED ||
                                orientation == GenderOrientation.ORIENTATION_PANSEXUAL ||
                                orientation == GenderOrientation.ORIENTATION_ASEXUAL ||
                                orientation == GenderOrientation.ORIENTATION_LESBIAN ||
                                orientation == GenderOrientation.ORIENTATION_BISEXUAL)
                            ))
                        {
                            genderOrientation.getOrientations().remove(j);
                        }
                        break;
                    // Non-binary keeps only codes 2, 7, 8 and 9.
                    case GenderOrientation.GENDER_NONBINARY:
                        if (!(orientation == GenderOrientation.ORIENTATION_PANSEXUAL ||
                            orientation == GenderOrientation.ORIENTATION_BISEXUAL ||
                            orientation == GenderOrientation.ORIENTATION_ASEXUAL ||
                            orientation == GenderOrientation.ORIENTATION_UNDEFINED))
                        {
                            genderOrientation.getOrientations().remove(j);
                        }
                        break;
                    // Male keeps every code except 6. Entries with unknown gender were already
                    // removed above, so the default branch is only reached with the male code.
                    case GenderOrientation.GENDER_MALE:
                    default:
                        if (!(orientation == GenderOrientation.ORIENTATION_GAY ||
                            orientation == GenderOrientation.ORIENTATION_STRAIGHT ||
                            orientation == GenderOrientation.ORIENTATION_BISEXUAL ||
                            orientation == GenderOrientation.ORIENTATION_UNDEFINED ||
                            orientation == GenderOrientation.ORIENTATION_PANSEXUAL ||
                            orientation == GenderOrientation.ORIENTATION_ASEXUAL))
                        {
                            genderOrientation.getOrientations().remove(j);
                        }
                }
            }
        }
    }

    /**
     * Writes the list itself as a JSON array, without the genders_orientations key, which is the
     * shape the JSON constructor parses.
     */
    public String toJsonString(){
        Gson gson = new Gson();
        return gson.toJson(genderOrientations);
    }

    /**
     * Replaces the list with the three genders, each holding every orientation cleanValues allows
     * for it and trans_selection 2 (TRANS_ONLY). Gson's lenient parsing accepts the unquoted keys.
     */
    public void setTransOnly(){
        String defaultString = "[{gender:1,orientations:[1,2,5,7,8,9],trans_selection:2}," +
            "{gender:2,orientations:[2,5,6,7,8,9],trans_selection:2}," +
            "{gender:3,orientations:[2,7,8,9],trans_selection:2}]";
        genderOrientations = new ArrayList<>(Arrays.asList(new Gson().fromJson(defaultString, GenderOrientation[].class)));
    }

    /**
     * Resets to male, female and non-binary entries in that order, each with no orientations and
     * trans_selection 1 (TRANS_INCLUDE).
     */
    public void clear(){
        String defaultString = "[{gender:1,orientations:[],trans_selection:1}," +
            "{gender:2,orientations:[],trans_selection:1}," +
            "{gender:3,orientations:[],trans_selection:1}]";
        genderOrientations = new ArrayList<>(Arrays.asList(new Gson().fromJson(defaultString, GenderOrientation[].class)));

    }

    /**
     * The size check short-circuits before get(2) can fail on a shorter list. Example: right after
     * clear() the sizes add up to 0, so this is false; one added orientation makes it true.
     */
    public boolean isValid(){
        return !(genderOrientations == null || genderOrientations.size() != 3) &&
            genderOrientations.get(0).getOrientations().size() +
            genderOrientations.get(1).getOrientations().size() +
            genderOrientations.get(2).getOrientations().size() > 0;

    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        GenderOrientationList that = (GenderOrientationList) o;

        return genderOrientations != null ?
            genderOrientations.equals(that.genderOrientations) :
            that.genderOrientations == null;

    }

    @Override
    public int hashCode()
    {
        return genderOrientations != null ? genderOrientations.hashCode() : 0;
    }

    @Override
    public String toString()
    {
        return "GenderOrientationList{" +
            "genderOrientations=" + genderOrientations +
            '}';
    }

    /**
     * Accepts only the three gender codes 1, 2 and 3; cleanValues removes any entry that fails
     * this check.
     */
    public boolean checkGender(int gender){
        return (gender == GenderOrientation.GENDER_FEMALE ||
            gender == GenderOrientation.GENDER_MALE ||
            gender == GenderOrientation.GENDER_NONBINARY);
    }
}
