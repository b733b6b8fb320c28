/*
 * Describes a font by size, name and character codes as a mutable, serializable value whose equals
 * and hashCode both cover all three fields. The setters change the hash, so an instance held in a
 * hash-based set or used as a map key must not be modified while stored.
 */
package com.norrino.textrendering;

import java.io.Serializable;

public class FontDescription implements Serializable {

	private float mFontSize;
	private String mFontName;
	private String mCharCodes;

	private static final long serialVersionUID = 0L;
	
	public float getFontSize() {
		return mFontSize;
	}

	public String getFontName() {
		return mFontName;
	}

	public String getCharCodes() {
		return mCharCodes;
	}
	
	public void setFontSize(float value) {
		mFontSize = value;
	}

	public void setFontName(String value) {
		mFontName = value;
	}
	
	public void setCharCodes(String value) {
		mCharCodes = value;
	}
	
	/**
	 * Name and character codes must be non-null before hashCode is called, because it calls
	 * methods on both.
	 */
	public FontDescription(float fontSize, final String fontName, final String charCodes) {
		mFontSize = fontSize;
		mFontName = fontName;
		mCharCodes = charCodes;
	}

	@Override
	public int hashCode() {
		int result = 1;

		// Combines the three fields with the usual multiplier of 31, starting with the character
		// codes.
		result = 31 * result + mCharCodes.hashCode();
		result = 31 * result + mFontName.hashCode();
		result = 31 * result + new Float(mFontSize).hashCode();

		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}

		if (obj == this) {
			return true;
		}

		if (!(obj instanceof FontDescription)) {
			return false;
		}

		return equalsToFontDescription((FontDescription) obj);
	}

	private boolean equalsToFontDescription(FontDescription other) {
		if (this.getFontSize() != other.getFontSize()) {
			return false;
		}

		if (!this.getFontName().equals(other.getFontName())) {
			return false;
		}

		if (!this.getCharCodes().equals(other.getCharCodes())) {
			return false;
		}

		return true;
	}

	@Override
	public String toString() {
		return this.getClass().getName() + "[" + "fontSize=" + mFontSize + ", fontName=" + mFontName
				+ ", charCodes=" + mCharCodes + "]";
	}

}
