/*
 * Holds one over as parsed from JSON by Gson: a result string, a key and its list of Ball entries,
 * each mapped from the JSON name in its annotation. Two instances are equal when result, key and
 * balls all match, and hashCode combines the same three fields, so instances behave as values in
 * hash-based collections.
 */
package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Over implements Serializable {
	
	@SerializedName("current_result")
	private String result;
	
	@SerializedName("balls")
	private List<Ball> balls;
	
	@SerializedName("key")
	private String key;


	/**
	 * Leaves every field null; the setters fill it in, or Gson populates the fields directly.
	 */
	public Over(){
			
	}
	
	public Over(String result, String key, List<Ball> balls){
		
		this.result = result;
		this.key = key;
		this.balls = balls;
	}
	
	
	public String getResult() {
		return result;
	}


	public void setResult(String result) {
		this.result = result;
	}

	public List<Ball> getBalls() {
		return balls;
	}

	public void setBalls(List<Ball> balls) {
		this.balls = balls;
	}
	
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Over over = (Over) o;

		// Each comparison treats two nulls as equal and a null against a non-null as unequal.
		if (result != null ? !result.equals(over.result) : over.result != null)
			return false;
		if (key != null ? !key.equals(over.key) : over.key != null)
			return false;
		return !(balls != null ? !balls.equals(over.balls) : over.balls != null);

	}

	@Override
	public int hashCode() {
		int result1 = result != null ? result.hashCode() : 0;
		result1 = 31 * result1 + (key != null ? key.hashCode() : 0);
		result1 = 31 * result1 + (balls != null ? balls.hashCode() : 0);
		return result1;
	}

	@Override
	public String toString() {
		return "Over{" +
				"result='" + result + '\'' +
				", key='" + key + '\'' +
				", balls=" + balls +
				'}';
	}
}
