/*
 * Holds one saved payment card parsed from a JSON object and lets it pass between Android
 * components as a Parcelable. The JSON constructor reads id, type, ends_with and is_default.
 * writeToParcel and readFromParcel must keep the same field order so that a parceled card rebuilds
 * with the same values.
 */
package com.allavia.rest.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/****************************************************************************************************************
 * For retrieving the custom object when doing a custom volley request.
 *
 * For implementing parcelable, the fields of the custom object must also be parcelable
 *
 * **************************************************************************************************************
 */
public class CardItem implements Parcelable {
    private String cardId;
    private String type;
    private String lastDigits;
    private boolean isDefault;

    public CardItem(JSONObject cardJson) {
        // Keys are read in order, so the first missing key throws and leaves later fields null or
        // false. The exception is only logged, which leaves a partly filled card.
        try {
            this.cardId = cardJson.getString("id");
            this.type = cardJson.getString("type");
            this.lastDigits = cardJson.getString("ends_with");
            // Only the exact string "1" marks the default card. "0", "yes" or a JSON true (read
            // back as "true") all give false.
            this.isDefault = cardJson.getString("is_default").equals("1");
        } catch (JSONException e) {
            Log.d("cardJson", e.toString());
        }
    }


    public String getCardId() { return cardId; }

    public String getType() { return type; }

    public String getLastDigits() { return lastDigits; }

    public boolean getDefault() { return isDefault; }

    /**
     * Example: type "Debit" and lastDigits "4242" give "Debit" followed by a newline and " ****
     * **** **** 4242". A null field prints as "null".
     */
    public String getFullCard(){
        String fullCard = type + "\n **** **** **** " + lastDigits;
        return fullCard;
    }

    /**********************************************************************************************************
     * The implementation of the parcelable interface
     */

    public static final Parcelable.Creator<CardItem> CREATOR
            = new Parcelable.Creator<CardItem>() {
        public CardItem createFromParcel(Parcel in) {
            return new CardItem(in);
        }

        public CardItem[] newArray(int size) {
            return new CardItem[size];
        }
    };
    /**
     * CREATOR uses this constructor. It reads the fields in the order writeToParcel wrote them.
     */
    public CardItem(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(cardId);
        parcel.writeString(type);
        parcel.writeString(lastDigits);
        // The boolean is stored as one byte, 1 or 0, to match the readByte() == 1 test in
        // readFromParcel.
        parcel.writeByte((byte) (isDefault ? 1 : 0));
    }

    public void readFromParcel(Parcel in) {
        cardId = in.readString();
        type = in.readString();
        lastDigits = in.readString();
        isDefault = in.readByte() == 1;
    }

}
