/*
 * Stored payment card as returned by the API, parcelable for passing between Android components.
 * The card_type string maps to CardType by display name, which drives the drawable choice and the
 * masked number that CardMasker builds from last_4.
 */
package com.raltefen.parchemobile.models.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.helpers.formatters.CardMasker;

public class CreditCard extends BaseModel implements Parcelable {

    public enum CardType {
        VISA("Visa"),
        MASTERCARD("MasterCard"),
        AMEX("American Express"),
        DISCOVER("Discover"),
        UNKNOWN("");

        private String mType;

        CardType(String type) {
            mType = type;
        }

        /**
         * Matches display names exactly and case-sensitively, e.g. "American Express" gives AMEX;
         * null or unmatched text gives UNKNOWN.
         */
        public static CardType forString(String type) {
            if (type != null) {
                for (CardType cardType : CardType.values()) {
                    if (type.equals(cardType.mType)) {
                        return cardType;
                    }
                }
            }

            return UNKNOWN;
        }
    }

    public String expiration_month;
    public String expiration_year;
    public String last_4;
    public String card_type;
    public String name;
    @SerializedName("default")
    public boolean is_default;
    public boolean is_expired;

    public CardType getCardType() {
        return CardType.forString(card_type);
    }

    public static int resourceIDForCardType(CardType type) {
        // Stays -1 for UNKNOWN, so callers must check it before using it as a resource id.
        int cardResId = -1;
        switch (type) {
            case VISA:
                cardResId = R.drawable.cc_visa;
                break;
            case MASTERCARD:
                cardResId = R.drawable.cc_mastercard;
                break;
            case AMEX:
                cardResId = R.drawable.cc_amex;
                break;
            case DISCOVER:
                cardResId = R.drawable.cc_discover;
                break;
        }

        return cardResId;
    }

    public CreditCard() {}
    /**
     * Fields are read in exactly the order writeToParcel writes them: id, expiration_month,
     * last_4, expiration_year, card_type, is_default as a byte, name; changing one side alone
     * shifts every later field. is_expired is not parcelled, so it reads back false.
     */
    protected CreditCard(Parcel in) {
        this.id = in.readInt();
        this.expiration_month = in.readString();
        this.last_4 = in.readString();
        this.expiration_year = in.readString();
        this.card_type = in.readString();
        this.is_default = in.readByte() != 0;
        this.name = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(expiration_month);
        dest.writeString(last_4);
        dest.writeString(expiration_year);
        dest.writeString(card_type);
        // The flag travels as byte 1 or 0, and the reader treats any non-zero byte as true.
        dest.writeByte((byte) (is_default ? 1 : 0));
        dest.writeString(name);
    }

    public static final Parcelable.Creator<CreditCard> CREATOR = new Parcelable.Creator<CreditCard>() {
        @Override
        public CreditCard createFromParcel(Parcel in) {
            return new CreditCard(in);
        }

        @Override
        public CreditCard[] newArray(int size) {
            return new CreditCard[size];
        }
    };

    public String getObfuscatedString(){
        // For VISA with last_4 "4242" this gives "xxxx xxxx xxxx 4242".
        return CardMasker.maskNumber(last_4, getCardType());
    }
}
