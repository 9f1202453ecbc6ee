/*
 * Awaits the deferred value and returns it, or Unit when kind is 3.
 */
package app.remote.ui

import kotlinx.coroutines.Deferred

class AwaitDeferredBlock(private val deferred: Deferred<Any?>, private val kind: Int) { suspend fun invoke() = run { val value = deferred.await(); if (kind == 3) Unit else value } }
