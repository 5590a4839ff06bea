/*
 * Request body with one email field, built through withEmail.
 */
package com.raltefen.parchemobile.models.api;

public class EmailRequest {
  public String email;

  public static EmailRequest withEmail(String email) {
      EmailRequest emailRequest = new EmailRequest();
      emailRequest.email = email;
      return emailRequest;
  }
}
