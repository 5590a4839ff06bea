/*
 * Screen with two buttons whose clicks are passed on to a ShareActions implementation: a
 * ShareActionListener built around this fragment.
 */
package com.raltefen.parchemobile.fragment.settings;

import android.os.Bundle;

import butterknife.OnClick;

import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.listeners.ShareActionListener;
import com.raltefen.parchemobile.fragment.BaseFragment;

public class ShareFragment extends BaseFragment {

    private ShareActions actions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutResId = R.layout.fragment_share;
        // Created in onCreate, before any view exists, so it is already set whenever a button
        // click can arrive.
        actions = new ShareActionListener(this);
    }

    @OnClick(R.id.share_friends_action_button)
    public void shareWithFriends() {
        actions.performShareWithFriends();
    }

    @OnClick(R.id.share_suggest_action_button)
    public void suggestNewLocation() {
        actions.performSuggestNewLocation();
    }

    public interface ShareActions {
        void performShareWithFriends();

        void performSuggestNewLocation();
    }
}
