/*
 * Response holding a single client token string from the API.
 */
package com.raltefen.parchemobile.models.api;

public class ClientTokenResponse {
    public String client_token;
}
