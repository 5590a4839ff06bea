/*
 * Sends usage events and user profiles to Mixpanel, or logs them through Timber when
 * isLiveEnvironment is false. A single MixpanelAPI instance is created on first use and given
 * device and environment super properties. identifyCustomer then adds the customer's name, email
 * and phone, both as super properties and as a people profile. Each tracked event carries the
 * caller's properties merged with user properties built at call time, such as network type and
 * stored-card state.
 */
package com.raltefen.parchemobile.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.models.api.Customer;

import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class Analytics {

  private static Analytics instance;
  private MixpanelAPI mixpanel;

  public static Analytics getInstance(Context context) {
    if (instance == null) {
      instance = new Analytics();
      instance.mixpanel = MixpanelAPI.getInstance(context, context.getString(R.string.mixpanel_token));

      configureMixpanel(context, instance.mixpanel);
    }

    return instance;
  }

  /**
   * Compares a fixed string with "mock", so as written this returns true and every branch below
   * takes the Mixpanel path.
   */
  private static boolean isLiveEnvironment() {
    return !"liveServerProd".equalsIgnoreCase("mock");
  }

  public static void flush(Context context) {
    getInstance(context).mixpanel.flush();
  }

  /**
   * Null name, email or phone fields become empty strings. A JSON failure returns null, which both
   * callers treat as failure.
   */
  private static JSONObject buildCustomerProperties(Customer customer) {
    JSONObject props = new JSONObject();
    try {
      props.put("First Name", customer.first_name != null ? customer.first_name : "");
      props.put("Last Name", customer.last_name != null ? customer.last_name : "");
      props.put("User email address", customer.email != null ? customer.email : "");
      props.put("User phone number", customer.phone_number != null ? customer.phone_number : "");

    } catch (JSONException e) {
      e.printStackTrace();
      props = null;
    }

    return props;
  }

  public static boolean identifyCustomer(Context context, Customer customer) {
    // The && short-circuits, so the profile is set only when the super properties registered. Both
    // calls return false unless first and last name are present.
    return registerSuperProperties(context, customer) && setupProfile(context, customer);
  }

  private static void configureMixpanel(Context context, MixpanelAPI mixpanel) {
    // Environment is "Staging" when the API base URL contains "api-staging", otherwise "Prod".
    String env = context.getString(R.string.api_base_url).contains("api-staging") ? "Staging" : "Prod";

    if (isLiveEnvironment()) {
      JSONObject props = new JSONObject();
      try {
        props.put("Device Type", "Android");
        props.put("Environment", env);
      } catch (JSONException e) {
        e.printStackTrace();
      }

      mixpanel.registerSuperProperties(props);
    } else {
      Timber.d("The current environment is: " + env);
    }
  }

  private static boolean registerSuperProperties(Context context, Customer customer) {
    if (customer.first_name == null || customer.last_name == null) {
      return false;
    }

    JSONObject props = buildCustomerProperties(customer);

    if (props == null) {
      return false;
    }

    if (isLiveEnvironment()) {
      getInstance(context).mixpanel.registerSuperProperties(props);
    } else {
      Timber.d("Register super properties: " + props.toString());
    }

    return true;
  }

  public static void resetUser(Context context) {
    if (isLiveEnvironment()) {
      // Reset clears the Mixpanel identity, so device type and environment are registered again
      // for the events that follow.
      getInstance(context).mixpanel.reset();
      configureMixpanel(context, getInstance(context).mixpanel);
    } else {
      Timber.d("Removed user from mixpanel!");
    }

  }

  public static boolean setupProfile(Context context, Customer customer) {
    if (customer.first_name == null || customer.last_name == null) {
      return false;
    }

    JSONObject props = buildCustomerProperties(customer);

    if (props == null) {
      return false;
    }

    if (isLiveEnvironment()) {
      MixpanelAPI mixpanel = getInstance(context).mixpanel;

      // The people profile is tied to the current distinct id before the properties are set on it.
      mixpanel.getPeople().identify(mixpanel.getDistinctId());
      mixpanel.getPeople().set(props);
    } else {
      Timber.d("Setup Profile: " + props.toString());
    }

    return true;
  }

  private static String getNetworkType(Context context) {
    String type;
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    if (activeNetwork == null) {
      type = "Not Connected";
    } else {
      switch (activeNetwork.getType()) {
        case ConnectivityManager.TYPE_MOBILE:
          type = "Mobile Data";
          break;

        case ConnectivityManager.TYPE_WIFI:
          type = "WiFi";
          break;

        default:
          type = "Unknown";
          break;
      }
    }
    return type;
  }

  /**
   * Built fresh for every event, so Timestamp is the time of the call. With no current customer
   * the object stays empty and only the caller's properties are sent.
   */
  private static JSONObject buildUserProperties(Context context) {
    Customer customer = Customer.currentCustomer(context);

    JSONObject props = new JSONObject();
    try {
      if (customer != null) {
        props.put("Credit Card Saved", AppPreferences.getInstance(context).getHasStoredCard());
        props.put("Network", getNetworkType(context));

        if (customer.isNewUser) {
          props.put("User Type", "New");
        } else {
          props.put("User Type", "Existing");
        }
        props.put("Timestamp", new Date());

        props.put("Phone number verified", customer.phone_verified);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return props;
  }

  public static void trackEvent(Context context, String eventName) {
    trackEvent(context, eventName, null);
  }

  public static void trackEvent(Context context, String eventName, JSONObject props) {
    if (props == null) {
      props = new JSONObject();
    }

    // Caller properties are copied first and user properties second, so on a shared key the user
    // value wins. For example, a caller "Network" of "x" is replaced by "WiFi" when on WiFi.
    props = mergeProperties(Arrays.asList(props, buildUserProperties(context)));

    if (isLiveEnvironment()) {
      MixpanelAPI mixpanel = getInstance(context).mixpanel;

      mixpanel.track(eventName, props);
    } else {
      Timber.d("ANALYTICS\nEVENT: %s\nPROPERTIES: %s", eventName, props.toString());
    }
  }

  /**
   * A JSONException stops copying the rest of that object's keys, but the loop still goes on to
   * the next object.
   */
  private static JSONObject mergeProperties(List<JSONObject> jsonObjects) {
    JSONObject mergedJSON = new JSONObject();

    for (JSONObject properties : jsonObjects) {

      Iterator keys = properties.keys();
      String key = null;

      try {
        while (keys.hasNext()) {
          key = (String) keys.next();
          mergedJSON.put(key, properties.get(key));
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return mergedJSON;
  }
}
