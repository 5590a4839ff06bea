/*
 * OkClient with default behaviour; the Context argument is ignored.
 */
package com.raltefen.parchemobile.api;

import android.content.Context;

import retrofit.client.OkClient;

public class ParcheHttpClient extends OkClient {

    ParcheHttpClient(Context context) {
    }
}
