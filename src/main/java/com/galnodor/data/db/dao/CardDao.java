/*
 * Room access to the cards table: it reads all cards in id order, finds the default card and
 * changes which card is the default. Calling setDefault alone leaves any earlier default set, so
 * clearDefault should run first.
 */
package com.galnodor.data.db.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.galnodor.data.db.models.Card;

import java.util.List;

@Dao
public interface CardDao {

    @Query("SELECT * FROM cards ORDER BY id")
    List<Card> getAll();

    @Query("SELECT * FROM cards ORDER BY id")
    List<Card> getAllCards();

    /** The default card, or null when no card is the default. */
    @Query("SELECT * FROM cards WHERE is_default = 1 LIMIT 1")
    Card getSelectedCard();

    @Query("UPDATE cards SET is_default = 0")
    void clearDefault();

    @Query("UPDATE cards SET is_default = 1 WHERE id = :id")
    void setDefault(int id);

    @Query("DELETE FROM cards")
    void deleteAll();

    /**
     * REPLACE means a card whose id already exists overwrites that row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Card card);

    @Delete
    void delete(Card card);
}
