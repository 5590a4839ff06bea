/*
 * Holds the message field of a JSON error body returned by the server.
 */
package com.raltefen.parchemobile.helpers;

public class ErrorResponse {

  public String message;

  @Override
  public String toString() {
    return String.format("ERROR: %s", message);
  }
}
