/*
 * Room access to stored notifications: insert adds a row whose id Room generates, getAll lists
 * rows newest first by that id, and deleteAll empties the table.
 */
package com.galnodor.data.db.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import com.galnodor.data.db.models.Notifications;

import java.util.List;

@Dao
public interface NotificationsDao {

    /** The stored notifications, newest first. */
    @Query("SELECT * FROM notifications ORDER BY id DESC")
    List<Notifications> getAll();

    @Insert
    void insert(Notifications notification);

    @Query("DELETE FROM notifications")
    void deleteAll();
}
