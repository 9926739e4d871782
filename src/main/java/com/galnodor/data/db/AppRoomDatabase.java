package com.galnodor.data.db;

import android.content.Context;
import android.content.ContextWrapper;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.galnodor.MobAppsApplication;
import com.galnodor.data.db.dao.CardDao;
import com.galnodor.data.db.dao.NotificationsDao;
import com.galnodor.data.db.models.Card;
import com.galnodor.data.db.models.Notifications;

/**
 * The app's local database (saved cards, received notifications). One instance per application;
 * the screens query it on the main thread, so main-thread queries are allowed.
 */
@Database(entities = {Card.class, Notifications.class}, version = 1, exportSchema = false)
public abstract class AppRoomDatabase extends RoomDatabase {

    private static final String NAME = "galnodor_passageiro.db";
    private static AppRoomDatabase instance;
    private static Context owner;

    public abstract CardDao cardDao();

    public abstract NotificationsDao notificationsDao();

    public static synchronized AppRoomDatabase getInstance(Context context) {
        Context app;
        if (context instanceof ContextWrapper && ((ContextWrapper) context).getBaseContext() == null) {
            // An activity's field initializer runs before the activity has a context: use the
            // application's.
            app = MobAppsApplication.getInstance();
        } else {
            app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
        if (instance == null || owner != app) {
            instance = Room.databaseBuilder(app, AppRoomDatabase.class, NAME)
                    .allowMainThreadQueries()
                    .fallbackToDestructiveMigration()
                    .build();
            owner = app;
        }
        return instance;
    }

    public static AppRoomDatabase getRoomDatabase(Context context) {
        return getInstance(context);
    }
}
