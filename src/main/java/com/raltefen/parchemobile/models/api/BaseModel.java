/*
 * Gives each API model an integer id, 0 until set.
 */
package com.raltefen.parchemobile.models.api;

public class BaseModel {
    public int id;
}
