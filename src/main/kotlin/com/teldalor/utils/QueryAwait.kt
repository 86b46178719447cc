package com.teldalor.utils

import app.cash.sqldelight.Query
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the query off the caller's thread and returns all rows.
 */
suspend fun <T : Any> Query<T>.executeAsListAwait(): List<T> = withContext(Dispatchers.IO) { executeAsList() }

/**
 * Runs the query off the caller's thread and returns its only row.
 */
suspend fun <T : Any> Query<T>.executeAsOneAwait(): T = withContext(Dispatchers.IO) { executeAsOne() }

/**
 * Runs the query off the caller's thread and returns its only row, or null.
 */
suspend fun <T : Any> Query<T>.executeAsOneOrNullAwait(): T? = withContext(Dispatchers.IO) { executeAsOneOrNull() }

/**
 * Waits for a statement's result (a write's count of changed rows).
 */
suspend fun <T> app.cash.sqldelight.db.QueryResult<T>.awaitDatabaseReady(): T = await()
