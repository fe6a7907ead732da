/*
 * Keeps the set of gender and orientation selections as a list of GenderOrientation entries. The
 * list is built from a JSON array, from a given list, or from a default of three empty entries.
 * Every constructor except the no-argument one ends in cleanValues or clear. cleanValues drops
 * null entries, unknown genders and orientation codes not allowed for a gender. Mutators locate
 * entries by gender code, toJsonString writes the list back as a JSON array, and isValid expects
 * exactly three entries with at least one orientation among them.
 */
package com.fentenex.core.model;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GenderOrientationList{
	
	/**
	 * The String constructor parses a bare array of entries, not an object carrying this key.
	 */
	@SerializedName("genders_orientations")
	private List<GenderOrientation> genderOrientations;
	
	public GenderOrientationList() {
		genderOrientations = new ArrayList<GenderOrientation>();
	}
	
	/**
	 * Constructs a list GenderOrientation using a JSON formatted sting
	 */
	public GenderOrientationList(String jsonString) {
		// A null or empty string falls back to the default three empty entries.
		if (!TextUtils.isEmpty(jsonString)) {
			Gson gson = new Gson();
			// Arrays.asList is fixed-size, so it is wrapped in an ArrayList; cleanValues needs to
			// remove elements.
			genderOrientations = new ArrayList<GenderOrientation>(Arrays.asList(gson.fromJson(jsonString, GenderOrientation[].class)));
			cleanValues();
		} else {
			clear();
		}
	}
	
	/**
	 * Keeps the caller's list and cleans it in place, so the caller sees the removals.
	 */
	public GenderOrientationList(List<GenderOrientation> genderOrientations) {
		this.genderOrientations = genderOrientations;
		cleanValues();
	}

	public List<GenderOrientation> getGenderOrientations() {
		return genderOrientations;
	}

	public void setGenderOrientations(List<GenderOrientation> genderOrientations) {
		this.genderOrientations = genderOrientations;
		cleanValues();
	}
	
	/**
	 * If an entry for this gender exists, only the orientation is added and transSelection is
	 * ignored. Otherwise a new entry is created with that trans value. No validation runs here.
	 */
	public void addGenderOrientation(int gender, int orientationId, int transSelection) {
		for (GenderOrientation gi : genderOrientations) {
			if (gi.getGender() == gender) {
				gi.addOrientation(orientationId);
				return;
			}
		}
		List<Integer> ors = new ArrayList<Integer>();
		ors.add(orientationId);
		genderOrientations.add(new GenderOrientation(gender, ors, transSelection));
	}
	
	public void removeGenderOrientation(int gender, int orientationId) {
		// Scans from the end, so when genders repeat, the last matching entry is the one changed.
		for (int i = genderOrientations.size() - 1; i >= 0; i--) {
			GenderOrientation gi = genderOrientations.get(i);
			if (gi.getGender() == gender) {
				gi.removeOrientation(orientationId);
				return;
			}
		}
	}

	public void removeGender(int gender) {
		for (int i = genderOrientations.size() - 1; i >= 0; i--) {
			GenderOrientation gi = genderOrientations.get(i);
			if (gi.getGender() == gender) {
				// Empties the orientations but keeps the entry, so the list keeps the three-entry
				// shape that isValid checks.
				gi.setOrientations(new ArrayList<Integer>());
				return;
			}
		}		
	}

	public void setTransSelection(int transSelection) {
		for (GenderOrientation gi : genderOrientations) {
			gi.setTrans(transSelection);
		}
	}
	
	/**
	 * Used during the class initialization. 
	 * Check for inconsistences between the genders and orientations combinations.
	 */
	public void cleanValues() {
		// Both loops run backwards so that removing index i or j does not shift elements not yet
		// visited.
		for (int i = genderOrientations.size() - 1; i >= 0; i--) {
			GenderOrientation go = genderOrientations.get(i);
			// Null entries and gender codes outside 1–3 fall to the else branch and are removed.
			if (go != null && checkGender(go.getGender())) {
				for (int j = go.getOrientations().size() - 1; j >= 0; j--) {
					switch (go.getGender()) {
					case GenderOrientation.GENDER_MALE:
						// Each element is an Integer unboxed for the comparison with the int
						// constants. Male keeps every code except lesbian (6): for example [1,6]
						// becomes [1].
						if (go.getOrientations().get(j) != GenderOrientation.ORIENTATION_BISEXUAL
							&& go.getOrientations().get(j) != GenderOrientation.ORIENTATION_STRAIGHT
							&& go.getOrientations().get(j) != GenderOrientation.ORIENTATION_ASEXUAL
							&& go.getOrientations().get(j) != GenderOrientation.ORIENTATION_PANSEXUAL
							&& go.getOrientations().get(j) != GenderOrientation.ORIENTATION_UNDEFINED
							&& go.getOrientations().get(j) != GenderOrientation.ORIENTATION_GAY) {
							go.getOrientations().remove(j);
						}							
						break;
					case GenderOrientation.GENDER_FEMALE:
						// Female keeps every code except gay (1).
						if (go.getOrientations().get(j) != GenderOrientation.ORIENTATION_BISEXUAL
						 && go.getOrientations().get(j) != GenderOrientation.ORIENTATION_STRAIGHT
						 && go.getOrientations().get(j) != GenderOrientation.ORIENTATION_LESBIAN
						 && go.getOrientations().get(j) != GenderOrientation.ORIENTATION_ASEXUAL
						 && go.getOrientations().get(j) != GenderOrientation.ORIENTATION_PANSEXUAL
						 && go.getOrientations().get(j) != GenderOrientation.ORIENTATION_UNDEFINED
						 ) {
							go.getOrientations().remove(j);
						}
						break;
					case GenderOrientation.GENDER_NONBINARY:
						// Nonbinary keeps only bisexual, asexual, pansexual and undefined; gay,
						// straight and lesbian are removed.
						if (go.getOrientations().get(j) != GenderOrientation.ORIENTATION_BISEXUAL
						 && go.getOrientations().get(j) != GenderOrientation.ORIENTATION_ASEXUAL
						 && go.getOrientations().get(j) != GenderOrientation.ORIENTATION_PANSEXUAL
						 && go.getOrientations().get(j) != GenderOrientation.ORIENTATION_UNDEFINED) {
							go.getOrientations().remove(j);
						}
					}
				}
			} else {
				genderOrientations.remove(i);
			}
		}
	}
	
	/**
	 * Returns a JSON formatted string
	 */
	public String toJsonString() {
		Gson gson = new Gson();
		return gson.toJson(genderOrientations);
	}
	
	public void setTransOnly() {
		// Preset of three entries, each listing every orientation that cleanValues allows for that
		// gender, with trans selection TRANS_ONLY. Gson's lenient reading accepts the unquoted
		// keys.
		String json = "[{gender:1,orientations:[1,2,5,7,8,9],trans_selection:2},{gender:2,orientations:[2,5,6,7,8,9],trans_selection:2},{gender:3,orientations:[2,7,8,9],trans_selection:2}]";
		Gson gson = new Gson();
		genderOrientations = new ArrayList<GenderOrientation>(Arrays.asList(gson.fromJson(json, GenderOrientation[].class)));
	}

	public void clear() {
		// Default of three entries with no orientations and TRANS_INCLUDE, so isValid is false
		// until an orientation is added.
		String json = "[{gender:1,orientations:[],trans_selection:1},{gender:2,orientations:[],trans_selection:1},{gender:3,orientations:[],trans_selection:1}]";
		Gson gson = new Gson();
		genderOrientations = new ArrayList<GenderOrientation>(Arrays.asList(gson.fromJson(json, GenderOrientation[].class)));
	}
	
	public boolean isValid() {
		// The size check short-circuits before any get call. Example: three entries with sizes 0,
		// 2 and 0 sum to 2, so the result is true.
		return genderOrientations != null && genderOrientations.size() == 3
				&& genderOrientations.get(0).getOrientations().size()
						+ genderOrientations.get(1).getOrientations().size()
						+ genderOrientations.get(2).getOrientations().size() > 0;		
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		GenderOrientationList that = (GenderOrientationList) o;
		return genderOrientations != null ? genderOrientations
				.equals(that.genderOrientations) : that.genderOrientations == null;
	}

	@Override
	public int hashCode() {
		return genderOrientations != null ? genderOrientations.hashCode() : 0;
	}

	@Override
	public String toString() {
		return "GenderOrientationList{" + "genderOrientations="
				+ genderOrientations + '}';
	}
	
	public boolean checkGender(int gender) {
		return (gender == GenderOrientation.GENDER_MALE
				|| gender == GenderOrientation.GENDER_FEMALE
				|| gender == GenderOrientation.GENDER_NONBINARY);
	}
}
