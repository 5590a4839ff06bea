/*
 * Request to store a payment method from its nonce under a display name; make_default is sent
 * under the JSON key "default".
 */
package com.raltefen.parchemobile.models.api;

import com.google.gson.annotations.SerializedName;

public class PaymentMethodRequest {
  public String payment_method_nonce;
  public String name;
  @SerializedName("default")
  public boolean make_default;

  public PaymentMethodRequest(String payment_method_nonce, String name, boolean make_default){
    this.payment_method_nonce = payment_method_nonce;
    this.name = name;
    this.make_default = make_default;
  }
}
