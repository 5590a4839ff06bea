/*
 * Wraps failures from API calls. When the cause is a Retrofit HTTP error, it records the status
 * code and tries to parse the JSON error body into an ErrorResponse with the API client's Gson.
 */
package com.raltefen.parchemobile.helpers;

import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStreamReader;

import com.raltefen.parchemobile.api.ApiClient;
import retrofit.RetrofitError;
import retrofit.mime.TypedInput;

import timber.log.Timber;

public class ParcheException extends Exception {

  private RetrofitError retrofitError;
  private ErrorResponse errorBody;
  /**
   * Stays 0 for message-only exceptions and for Retrofit errors that are not HTTP responses.
   */
  private int statusCode;

  public ParcheException(String detailMessage) {
    super(detailMessage);
  }

  public ParcheException(Throwable throwable) {
    super(throwable);
    if (throwable instanceof RetrofitError) {
      retrofitError = (RetrofitError) throwable;
      parseErrorBody();
    }
  }

  public int getStatusCode() {
    return statusCode;
  }

  private void parseErrorBody() {
    if (retrofitError == null) {
      return;
    }

    if (retrofitError.getKind() == RetrofitError.Kind.HTTP) {
      statusCode = retrofitError.getResponse().getStatus();
      TypedInput body = retrofitError.getResponse().getBody();
      // Empty or missing bodies are skipped. Parse failures are only logged and leave errorBody
      // null.
      if (body != null && body.length() != 0) {
        try {
          errorBody = ApiClient.gson.fromJson(new InputStreamReader(body.in()), ErrorResponse.class);
          Timber.d("PARCHE ERROR FROM JSON: %s", errorBody.toString());
        } catch (IOException e) {
          Timber.e("Failed to parse Parche error from Retrofit error [%d] (%s)",
              statusCode, retrofitError.toString());
        } catch (JsonSyntaxException e) {
          Timber.e("This ain't no JSON!");
        }
      }
    } else {
      Timber.e("Non-network retrofit error: (%s)", retrofitError.getMessage());
    }
  }
}
