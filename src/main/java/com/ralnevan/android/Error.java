package com.ralnevan.android;

import com.ralnevan.android.utils.ErrorMap;

/**
 * An error reported to the SDK's callers: a code (see ErrorMap, or a server's code) and a description.
 */
public class Error {
  private int code;
  private String description;

  public Error() {
  }

  public Error(int code) {
    this(code, ErrorMap.getDescription(code));
  }

  public Error(int code, String description) {
    this.code = code;
    this.description = description;
  }

  public Error(int code, Throwable cause) {
    this(code);
    if (description == null && cause != null) {
      description = cause.getMessage();
    }
  }

  public int getCode() {
    return code;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }
}
