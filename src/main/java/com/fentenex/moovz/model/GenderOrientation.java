/*
 * Describes one gender together with the orientation codes chosen for it and a trans selection.
 * Gson maps it to JSON through the keys gender, orientations and trans_selection. The constants
 * give the numeric codes; the orientation codes are not contiguous (1, 2, 5 to 9).
 */
package com.fentenex.moovz.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class GenderOrientation
{
    public static final int GENDER_MALE = 1;
    public static final int GENDER_FEMALE = 2;
    public static final int GENDER_NONBINARY = 3;

    public static final int ORIENTATION_GAY      = 1;
    public static final int ORIENTATION_BISEXUAL = 2;
    public static final int ORIENTATION_STRAIGHT = 5;
    public static final int ORIENTATION_UNDEFINED= 7;
    public static final int ORIENTATION_PANSEXUAL= 8;
    public static final int ORIENTATION_ASEXUAL  = 9;
    public static final int ORIENTATION_LESBIAN  = 6;

    public static final int TRANS_INCLUDE   = 1;
    public static final int TRANS_ONLY      = 2;
    public static final int TRANS_EXCLUDE   = 3;

    @SerializedName("gender")
    private int gender;

    @SerializedName("orientations")
    private List<Integer> orientations;

    @SerializedName("trans_selection")
    private int trans;

    public GenderOrientation()
    {
        orientations = new ArrayList<>();
    }

    /**
     * Keeps the given list reference, so later changes the caller makes to that list show up in
     * this object.
     */
    public GenderOrientation(int gender, List<Integer> orientations, int trans)
    {
        this.gender = gender;
        this.orientations = orientations;
        this.trans = trans;
    }

    public int getGender()
    {
        return gender;
    }

    public void setGender(int gender)
    {
        this.gender = gender;
    }

    public List<Integer> getOrientations()
    {
        return orientations;
    }

    public void setOrientations(List<Integer> orientations)
    {
        this.orientations = orientations;
    }

    /**
     * No duplicate check: adding 5 twice leaves two 5s, and removeOrientation then takes out only
     * one of them.
     */
    public void addOrientation(int orientation)
    {
        this.orientations.add(orientation);
    }

    /**
     * indexOf looks up the boxed value and returns the first position where it occurs; remove(int)
     * then removes that position. For a code that is not present, indexOf gives -1 and remove
     * throws, and the catch prints the trace and swallows it, so removing a missing code changes
     * nothing. Example: [1, 5, 5] with 5 removed becomes [1, 5].
     */
    public void removeOrientation(int orientation)
    {
        try
        {
            orientations.remove(orientations.indexOf(orientation));
        }catch (Exception e){
            e.printStackTrace();
        }

    }
    public int getTrans()
    {
        return trans;
    }

    public void setTrans(int trans)
    {
        this.trans = trans;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        // Requires the exact same class, unlike an instanceof check, so subclasses never compare
        // equal to a plain instance.
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        GenderOrientation that = (GenderOrientation) o;

        if (gender != that.gender)
        {
            return false;
        }
        if (trans != that.trans)
        {
            return false;
        }
        return orientations != null ?
            orientations.equals(that.orientations) :
            that.orientations == null;

    }

    @Override
    public int hashCode()
    {
        int result = gender;
        result = 31 * result + (orientations != null ? orientations.hashCode() : 0);
        result = 31 * result + trans;
        return result;
    }

    @Override
    public String toString()
    {
        return "GenderOrientation{" +
            "gender=" + gender +
            ", orientations=" + orientations +
            ", trans=" + trans +
            '}';
    }
}
