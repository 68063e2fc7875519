/*
 * Serializable holder of fourteen independent text slots, each reached through its own getter and
 * setter pair. No method links or validates the slots, so any combination can be set.
 */
package com.ericsson.p2psip.m2m;

import java.io.Serializable;

public class TextRecord implements Serializable{
	private static final long serialVersionUID = -9005762249719130025L;
	
	/**
	 * Each slot starts as the four-character string "null", not a null reference. A getter
	 * therefore returns null only after a setter has stored null.
	 */
	private String textValue1 = "null";
	private String textValue2 = "null";
	private String textValue3 = "null";
	private String textValue4 = "null";
	private String textValue5 = "null";
	private String textValue6 = "null";
	private String textValue7 = "null";
	private String textValue8 = "null";
	private String textValue9 = "null";
	private String textValue10 = "null";
	private String textValue11 = "null";
	private String textValue12 = "null";
	private String textValue13 = "null";
	private String textValue14 = "null";
	
	
	
	
	/**
	 * The getter and setter pairs are not in numeric order, so slots 11 and 14 come before slot 1.
	 */
	public String getTextValue11() {
		return textValue11;
	}
	/**
	 * Setters store the argument as given: no trimming, length limit or null check.
	 */
	public void setTextValue11(String textValue) {
		this.textValue11 = textValue;
	}
	public String getTextValue14() {
		return textValue14;
	}
	public void setTextValue14(String textValue) {
		this.textValue14 = textValue;
	}
	public String getTextValue1() {
		return textValue1;
	}
	public void setTextValue1(String textValue) {
		this.textValue1 = textValue;
	}
	public String getTextValue2() {
		return textValue2;
	}
	public void setTextValue2(String textValue) {
		this.textValue2 = textValue;
	}
	public String getTextValue3() {
		return textValue3;
	}
	public void setTextValue3(String textValue) {
		this.textValue3 = textValue;
	}
	public String getTextValue4() {
		return textValue4;
	}
	public void setTextValue4(String textValue) {
		this.textValue4 = textValue;
	}
	public String getTextValue5() {
		return textValue5;
	}
	public void setTextValue5(String textValue) {
		this.textValue5 = textValue;
	}
	public String getTextValue6() {
		return textValue6;
	}
	public void setTextValue6(String textValue) {
		this.textValue6 = textValue;
	}
	public String getTextValue7() {
		return textValue7;
	}
	public void setTextValue7(String textValue) {
		this.textValue7 = textValue;
	}
	public String getTextValue8() {
		return textValue8;
	}
	public void setTextValue8(String textValue) {
		this.textValue8 = textValue;
	}
	public String getTextValue9() {
		return textValue9;
	}
	public void setTextValue9(String textValue) {
		this.textValue9 = textValue;
	}
	public String getTextValue10() {
		return textValue10;
	}
	public void setTextValue10(String textValue) {
		this.textValue10 = textValue;
	}
    /**
     * Slots 12 and 13 behave like the others, only the parameter names differ.
     */
    public String getTextValue12() {
        return textValue12;
    }
    public void setTextValue12(String textValue12) {
        this.textValue12 = textValue12;
    }
    public String getTextValue13() {
        return textValue13;
    }
    public void setTextValue13(String textValue13) {
        this.textValue13 = textValue13;
    }

}
