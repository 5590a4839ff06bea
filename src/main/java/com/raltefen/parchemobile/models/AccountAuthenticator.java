/*
 * Answers the system AccountManager for the app's account type without calling the server: adding
 * an account sends the caller to the login screen, and a token request returns whatever password
 * is stored on the account. Property edits throw, credential confirm and update return null, and
 * feature queries answer false.
 */
package com.raltefen.parchemobile.models;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.raltefen.parchemobile.activity.loginreg.LoginActivity;

/**
 * The authenticator for the app's account type. An account's stored password is the user's API
 * auth token, so getAuthToken hands that back.
 */
public class AccountAuthenticator extends AbstractAccountAuthenticator {

    /**
     * Used both to build the login intent and to reach AccountManager for the stored password.
     */
    private final Context context;

    public AccountAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) throws NetworkErrorException {
        // Accounts are made by logging in.
        Intent intent = new Intent(context, LoginActivity.class);
        // The response rides along in the intent so the screen it starts can answer the waiting
        // AccountManager caller; a result holding KEY_INTENT tells that caller to start the screen
        // itself.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
            throws NetworkErrorException {
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) throws NetworkErrorException {
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        // authTokenType and options are ignored, so every token type gets the same value;
        // AccountManager gives null when the account has no password, and the token is then null
        // too.
        result.putString(AccountManager.KEY_AUTHTOKEN, AccountManager.get(context).getPassword(account));
        return result;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options) throws NetworkErrorException {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
            throws NetworkErrorException {
        Bundle result = new Bundle();
        // Whatever features are asked for, the answer is false, so any caller that requires
        // features finds no matching account.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
