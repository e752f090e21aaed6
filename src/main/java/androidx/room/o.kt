/*
 * Declares one suspending operation that runs a named block and returns its result.
 */
package androidx.room

interface o {
    suspend fun <R> runInTransaction(name: String, block: suspend () -> R): R
}
