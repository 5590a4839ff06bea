/*
 * Receives the screen title that BaseFragment pushes on resume and when the fragment is shown.
 */
package com.raltefen.parchemobile.fragment;

public interface TitleCallback {
    void setTitle(CharSequence title);
}
