/*
 * Opens the stats SQLite database at schema version 4 and serves one DAO per table.
 * createOpenHelper wraps a RoomOpenHelper delegate whose hooks create or drop the Event, SubEvent
 * and IapEvent tables and then pass each event on to any registered callbacks. onOpen keeps the
 * live database and starts invalidation tracking. Each DAO accessor builds its DAO at most once
 * per database object, under this object's lock, and hands this database to it so its statements
 * run here.
 */
package com.pelririx.android.stats.storage;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.Set;

import quickstats.prefs.EventDao;
import quickstats.prefs.EventDaoApi;
import quickstats.prefs.IapEventDaoImpl;
import quickstats.prefs.IapEventDaoApi;
import quickstats.prefs.SubEventDaoApi;
import quickstats.prefs.SubEventDaoImpl;

/**
 * The database class Room.databaseBuilder loads by name: creates the Event, SubEvent and IapEvent
 * tables at version 4 and hands out one DAO of each.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class StatsDatabase_Impl extends StatsDatabase {
  // Volatile so that the unlocked null check in eventStore sees a fully built DAO published by
  // another thread; the two fields below follow the same rule.
  private volatile EventDao _eventDao;

  private volatile SubEventDaoImpl _subEventDao;

  private volatile IapEventDaoImpl _iapEventDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Version 4 is the schema version Room compares with the file's stored version; the two
    // "quickstats-4" strings passed at the end are the identity hashes checked against
    // room_master_table when an existing file is opened.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(4) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // id is AUTOINCREMENT, so SQLite does not hand out the id of a deleted row again.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Event` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `event_name` TEXT NOT NULL, `event_id` TEXT, `time` INTEGER NOT NULL, `cgid` TEXT, `optional_params` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `SubEvent` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `order_id` TEXT NOT NULL, `renew_count` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `IapEvent` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `order_id` TEXT)");
        // room_master_table holds the identity hash that RoomOpenHelper reads back on later opens;
        // INSERT OR REPLACE keeps a single row however often this runs.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'quickstats-4')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Runs when Room discards the schema instead of migrating it; callbacks hear of it only
        // after all three tables are gone.
        _db.execSQL("DROP TABLE IF EXISTS `Event`");
        _db.execSQL("DROP TABLE IF EXISTS `SubEvent`");
        _db.execSQL("DROP TABLE IF EXISTS `IapEvent`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The open database is kept in mDatabase before tracking starts and before callbacks run,
        // so anything they trigger finds it set.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }
    }, "quickstats-4", "quickstats-4");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory from the configuration picks the SQLite implementation, opened under the
    // configuration's database name.
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // No table maps to another name and no views exist, so both maps are empty; only the three
    // tables are watched for changes.
    return new InvalidationTracker(this, new HashMap<String, String>(0),
        new HashMap<String, Set<String>>(0), "Event", "SubEvent", "IapEvent");
  }

  @Override
  public void clearAllTables() {
    // Room throws here when this is called on the main thread, because the deletes block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // All three deletes share one transaction: if one throws, setTransactionSuccessful is never
    // reached and endTransaction rolls back the others.
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `Event`");
      _db.execSQL("DELETE FROM `SubEvent`");
      _db.execSQL("DELETE FROM `IapEvent`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  public EventDaoApi eventStore() {
    // The first check skips the lock once the DAO exists; the second, inside the lock, stops two
    // threads that both saw null from building two DAOs.
    if (_eventDao == null) {
      synchronized (this) {
        if (_eventDao == null) {
          _eventDao = new EventDao(this);
        }
      }
    }
    return _eventDao;
  }

  @Override
  public SubEventDaoApi subEventStore() {
    // Same once-only creation as eventStore, for the SubEvent DAO.
    if (_subEventDao == null) {
      synchronized (this) {
        if (_subEventDao == null) {
          _subEventDao = new SubEventDaoImpl(this);
        }
      }
    }
    return _subEventDao;
  }

  @Override
  public IapEventDaoApi iapEventStore() {
    // Same once-only creation as eventStore, for the IapEvent DAO.
    if (_iapEventDao == null) {
      synchronized (this) {
        if (_iapEventDao == null) {
          _iapEventDao = new IapEventDaoImpl(this);
        }
      }
    }
    return _iapEventDao;
  }
}
