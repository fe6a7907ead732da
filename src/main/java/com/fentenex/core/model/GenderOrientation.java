/*
 * Gson-mapped record of one gender code, the orientation codes selected for it and a trans
 * selection value. The integer codes are kept as constants, and the JSON keys are gender,
 * orientations and trans_selection. equals and hashCode compare all three fields; the orientation
 * lists are compared element by element, in order.
 */
package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class GenderOrientation {
	
	public final static int GENDER_MALE = 1;
	public final static int GENDER_FEMALE = 2;
	public final static int GENDER_NONBINARY = 3;
	
	/**
	 * Orientation codes are not contiguous (3 and 4 are unused). GenderOrientationList filters
	 * each gender's list against these values.
	 */
	public final static int ORIENTATION_GAY = 1;
	public final static int ORIENTATION_BISEXUAL = 2;
	public final static int ORIENTATION_STRAIGHT = 5;
	public final static int ORIENTATION_LESBIAN = 6;
	public final static int ORIENTATION_UNDEFINED = 7;
	public final static int ORIENTATION_PANSEXUAL = 8;
	public final static int ORIENTATION_ASEXUAL = 9;

	/**
	 * Values held in the trans field and written out under trans_selection.
	 */
	public final static int TRANS_INCLUDE = 1;
	public final static int TRANS_ONLY = 2;
	public final static int TRANS_EXCLUDE = 3;

	@SerializedName("gender")
	private int gender;
	@SerializedName("orientations")
	private List<Integer> orientations;
	/**
	 * The JSON key differs from the field name, so a rename here must keep this annotation.
	 */
	@SerializedName("trans_selection")
	private int trans;

	/**
	 * Starts with an empty list so addOrientation works at once. The three-argument constructor
	 * keeps the caller's list as given.
	 */
	public GenderOrientation() {
		orientations = new ArrayList<Integer>();
	}
	
	public GenderOrientation(int gender, List<Integer> orientations, int trans) {
		this.gender = gender;
		this.orientations = orientations;
		this.trans = trans;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public List<Integer> getOrientations() {
		return orientations;
	}

	public void setOrientations(List<Integer> orientations) {
		this.orientations = orientations;
	}

	/**
	 * Appends without a duplicate check, so the same code can appear twice.
	 */
	public void addOrientation(int orientation) {
		orientations.add(orientation);
	}

	/**
	 * Because the argument is an int, remove(int) removes by index, hence the indexOf lookup
	 * first. Example: removing 5 from [1,5] finds index 1 and leaves [1]. An absent code gives
	 * index -1, remove throws, and the catch logs it and leaves the list unchanged.
	 */
	public void removeOrientation(int orientation) {
		try {
			orientations.remove(orientations.indexOf(orientation));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public int getTrans() {
		return trans;
	}

	public void setTrans(int trans) {
		this.trans = trans;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		GenderOrientation that = (GenderOrientation) o;
		if (gender != that.gender)
			return false;
		if (trans != that.trans)
			return false;
		return orientations != null ? orientations.equals(that.orientations)
				: that.orientations == null;
	}

	@Override
	public int hashCode() {
		int result = gender;
		result = 31 * result
				+ (orientations != null ? orientations.hashCode() : 0);
		result = 31 * result + trans;
		return result;
	}

	@Override
	public String toString() {
		return "GenderOrientation{" + "gender=" + gender + ", orientations="
				+ orientations + ", trans=" + trans + '}';
	}

}
