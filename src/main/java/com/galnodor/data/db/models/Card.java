/*
 * Saved card, kept both as a Room row of the cards table and as a Gson JSON object. Room column
 * names follow the field names except isDefault, which is stored as is_default. JSON keys follow
 * @SerializedName, so that flag appears as "default". Both forms share the same public fields, so
 * renaming a field changes the column but not the JSON key.
 */
package com.galnodor.data.db.models;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A saved payment card (the card's token and what may be shown of it). The same fields, as JSON
 * (Gson), make up the user's "cards" array on the server; the id is "id" there.
 */
@Entity(tableName = "cards")
public class Card implements Serializable {

    private static final long serialVersionUID = 1L;

    @PrimaryKey
    @SerializedName("id")
    public int id;

    @SerializedName("fourFirstDigits")
    public String fourFirstDigits;

    @SerializedName("fourLastDigits")
    public String fourLastDigits;

    @SerializedName("ownerName")
    public String ownerName;

    @SerializedName("dueDate")
    public String dueDate;

    @SerializedName("brand")
    public String brand;

    @SerializedName("token")
    public String token;

    /**
     * CardDao's getSelectedCard, clearDefault and setDefault filter and update this column as 1 or
     * 0.
     */
    @ColumnInfo(name = "is_default")
    @SerializedName("default")
    public boolean isDefault;

    public Card() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFourFirstDigits() {
        return fourFirstDigits;
    }

    public void setFourFirstDigits(String fourFirstDigits) {
        this.fourFirstDigits = fourFirstDigits;
    }

    public String getFourLastDigits() {
        return fourLastDigits;
    }

    public void setFourLastDigits(String fourLastDigits) {
        this.fourLastDigits = fourLastDigits;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getDueDate() {
        return dueDate;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    @NonNull
    @Override
    public String toString() {
        // Shows only the id, the last four digits and the default flag, e.g. id 3, last digits
        // "1234", default gives "Card{3, **** 1234, default}". The token, owner name and first
        // digits are left out.
        return "Card{" + id + ", **** " + fourLastDigits + (isDefault ? ", default" : "") + "}";
    }
}
