/*
 * Maps the HTTP status codes the app handles to named constants and back.
 */
package com.raltefen.parchemobile.helpers;

public class HttpStatusCodes {

  public enum Status {
    OK(200),
    CREATED(201),
    NO_CONTENT(204),
    BAD_REQUEST(400),
    UNAUTHORIZED(401),
    PAYMENT_REQUIRED(402),
    FORBIDDEN(403),
    NOT_FOUND(404),
    CONFLICT(409),
    FAILED_DEPENDENCY(424),
    PRECONDITION_REQUIRED(428),
    TOO_MANY_REQUESTS(429),
    BAD_GATEWAY(502),
    GATEWAY_TIMEOUT(504),
    UNKNOWN(-1);

    private final int code;

    Status(int statusCode) {
      this.code = statusCode;
    }

    public int getCode() {
      return this.code;
    }

    /**
     * Scans the constants in order. A code not listed, such as 500, yields UNKNOWN, so callers
     * never get null.
     */
    public static Status fromCode(int statusCode) {
      for (Status status : Status.values()) {
        if (status.code == statusCode) {
          return status;
        }
      }
      return UNKNOWN;
    }
  }
}
