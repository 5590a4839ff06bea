/*
 * Stores and reads passwords for app accounts in the Android AccountManager, keyed by email and
 * limited to the app's own account type. One shared instance holds the manager and the type string
 * taken from the first context passed to getInstance. Every public method first resolves the email
 * through findAccount, then reads, writes or removes that account.
 */
package com.raltefen.parchemobile.helpers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.raltefen.parchemobile.R;

public class AccountCredentials {

  private static AccountCredentials instance;

  private AccountManager accountManager;
  private String accountType;

  /**
   * Later calls ignore their context and return the instance built on the first call.
   */
  public static AccountCredentials getInstance(Context context) {
    if (instance == null) {
      instance = new AccountCredentials();
      instance.accountManager = AccountManager.get(context);
      instance.accountType = context.getString(R.string.android_account_type);
    }

    return instance;
  }

  /**
   * Returns the account of the configured type whose name equals the email exactly, case included.
   * Returns null for a null email or when no account matches.
   */
  private Account findAccount(String email) {
    Account account = null;

    if (email != null) {
      Account[] accounts = accountManager.getAccountsByType(accountType);

      if (accounts != null && accounts.length > 0) {
        for (Account acc : accounts) {
          if (acc.name.equals(email)) {
            account = acc;
            break;
          }
        }
      }
    }

    return account;
  }

  public String getPassword(String email) {
    String password = null;

    Account account = findAccount(email);
    if (account != null) {
      password = accountManager.getPassword(account);
    }

    return password;
  }

  public void storePassword(String email, String password) {
    Account account = findAccount(email);

    if (account == null) {
      Account newAccount = new Account(email, accountType);
      // The password is set as the account is created, and no user-data bundle is attached.
      accountManager.addAccountExplicitly(newAccount, password, null);
    } else {
      accountManager.setPassword(account, password);
    }
  }

  public void removeAccount(String email) {
    Account account = findAccount(email);
    if (account != null) {
      accountManager.removeAccount(account, null, null);
    }
  }

  public boolean hasAccount(String email) {
    // True only when the account exists and has a non-null stored password.
    return (getPassword(email) != null);
  }
}
