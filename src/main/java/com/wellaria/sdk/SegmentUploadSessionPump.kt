/*
 * Uploads one segment through the session and releases the semaphore in finally, even if the
 * upload throws or is cancelled. Callers must acquire a permit beforehand.
 */
package com.wellaria.sdk

import kotlinx.coroutines.sync.Semaphore

private suspend fun pumpSegment(session: SegmentUploadSession, seg: SegmentUploadSession.Seg, sem: Semaphore) {
    try {
      session.uploadSegment(seg)
    } finally {
      sem.release()
    }
  }
