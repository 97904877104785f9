package com.ralnevan.android.sphybrid;

/**
 * An error reported to the game page: a numeric code and a readable description.
 */
public class WGFError {
	private final int code;
	private final String description;

	public WGFError(int code, String description) {
		this.code = code;
		this.description = description;
	}

	public int getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}
}
