package com.raltefen.parchemobile.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.raltefen.parchemobile.models.AccountAuthenticator;

/**
 * Service that exposes the account authenticator to the Android AccountManager.
 */
public class ParcheAccountAuthenticatorService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // A new authenticator is created on each bind. Its binder is what the AccountManager talks
        // to.
        AccountAuthenticator authenticator = new AccountAuthenticator(this);
        return authenticator.getIBinder();
    }
}
