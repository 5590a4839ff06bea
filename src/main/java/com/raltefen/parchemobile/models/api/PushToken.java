/*
 * Push token record; version is an Integer, so the token-only constructor leaves it null, with id
 * 0.
 */
package com.raltefen.parchemobile.models.api;

public class PushToken extends BaseModel {
    public String token;
    public Integer version;

    public PushToken(String token) {
        this.token = token;
    }

    public PushToken(int id, String token, int version) {
        this.id = id;
        this.token = token;
        this.version = version;
    }
}
