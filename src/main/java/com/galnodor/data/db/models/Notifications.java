/*
 * Room entity for the notifications table. Each received notification is one row with a title, a
 * message and image, link and coupon texts, any of which may be null.
 */
package com.galnodor.data.db.models;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

/** A received push notification kept for the notifications list. */
@Entity(tableName = "notifications")
public class Notifications {

    /**
     * A new object keeps id 0, which makes Room assign the next id on insert.
     * NotificationsDao.getAll orders by this id descending to list the newest first.
     */
    @PrimaryKey(autoGenerate = true)
    public int id;

    public String title;
    public String message;
    public String image;
    public String link;
    public String coupon;

    /**
     * Room builds rows read from the table through this no-argument constructor.
     */
    public Notifications() {
    }

    @Ignore
    public Notifications(String title, String message, String image, String link, String coupon) {
        this.title = title;
        this.message = message;
        this.image = image;
        this.link = link;
        this.coupon = coupon;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getCoupon() {
        return coupon;
    }

    public void setCoupon(String coupon) {
        this.coupon = coupon;
    }
}
