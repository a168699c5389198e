/*
 * The app's Room database: every entity and DAO of the package, opened once per process through
 * getDatabase.
 */
package com.example.papasapp

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Room compares the stored schema with this entity list and version when it opens the file, so any
 * change to an entity's columns needs a higher version number or opening fails.
 */
@Database(
    entities = [
        PendingSale::class, PendingSaleItem::class, InventoryItem::class, ClientItem::class,
        TierPrice::class, MasterProduct::class, PendingReturn::class, TillClosure::class,
        TillClosureItem::class
    ],
    version = 1,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun pendingSaleDao(): PendingSaleDao
    abstract fun inventoryDao(): InventoryDao
    abstract fun clientDao(): ClientDao
    abstract fun tierPriceDao(): TierPriceDao
    abstract fun masterProductDao(): MasterProductDao
    abstract fun pendingReturnDao(): PendingReturnDao
    abstract fun tillClosureDao(): TillClosureDao
    abstract fun tillClosureItemDao(): TillClosureItemDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                // Using applicationContext keeps the process-wide instance from holding on to
                // whatever Activity was passed in.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "papasapp_database"
                ).build().also { INSTANCE = it }
            }
    }
}
