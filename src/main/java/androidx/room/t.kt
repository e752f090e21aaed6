package androidx.room

import android.content.Context

import androidx.work.impl.WorkDatabase

import java.util.concurrent.Executor

/**
 * Collects the settings used to open a [WorkDatabase].
 */
class t(
    val context: Context,
    val name: String?
) {
    /**
     * The class is always WorkDatabase, whatever context or name is given.
     */
    val klass: kotlin.jvm.internal.e = kotlin.jvm.internal.s.a(WorkDatabase::class.java)

    var queryExecutor: Executor? = null

    var transactionExecutor: Executor? = null

    var openHelperFactory: androidx.core.view.inputmethod.c? = null
    var allowMainThreadQueries = false
    var multiInstanceInvalidation = false
    var allowDestructiveMigrationForAllTables = false

    val callbacks: ArrayList<Any?> = ArrayList()
    val typeConverters: ArrayList<Any?> = ArrayList()

    /** Holds the migrations added through [addMigrations]. */
    val migrationContainer = androidx.collection.internal.b(1.toByte())
    /**
     * LinkedHashSet keeps insertion order and drops repeated versions.
     */
    val migrationsNotRequiredFrom: LinkedHashSet<Int> = LinkedHashSet()
    val migrationStartAndEndVersions: LinkedHashSet<Int> = LinkedHashSet()
    val autoMigrations: ArrayList<Any?> = ArrayList()
    /**
     * Downgrades are allowed to be destructive by default, unlike the other flags, which start
     * false.
     */
    var allowDestructiveMigrationOnDowngrade = true

    /**
     * Adds migrations to this builder and records their start and end versions.
     *
     * @param migrations The migrations to add.
     */
    fun addMigrations(vararg migrations: androidx.room.migration.a) {
        // Both the start and end version of every migration are recorded before any migration is
        // stored. Shared versions collapse into one entry.
        for (migration in migrations) {
            migrationStartAndEndVersions.add(migration.a)
            migrationStartAndEndVersions.add(migration.b)
        }
        for (migration in migrations) {
            // Migrations are stored in the order they were passed.
            migrationContainer.a(migration)
        }
    }

}
