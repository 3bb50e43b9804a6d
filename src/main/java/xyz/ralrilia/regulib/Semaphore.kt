/*
 * Waits until a permit frees up, holding it only momentarily.
 */
package xyz.ralrilia.regulib

import kotlinx.coroutines.sync.Semaphore

suspend fun Semaphore.blockUntilAvailable() {
    acquire()
    release()
}
