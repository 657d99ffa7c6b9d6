/*
 * Launches one live monitor and a set of worker coroutines in the caller's scope, all sharing the
 * same Shared state and upload parameters. The worker set is concurrencyPerInterface workers on
 * the Wi-Fi holder plus, only when a cellular holder is passed, the same number on it. The
 * function suspends until every worker has finished, and only then cancels the monitor.
 */
package com.wellaria.sdk

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

/** Starts the live monitor and the Wi-Fi (and, if present, cellular) workers,
 *  waits for all workers, then stops the monitor. */
internal suspend fun CoroutineScope.runTransferLaunches(
    uploader: S3DirectUploader,
    cellHolder: S3DirectUploader.NetHolder?,
    shared: S3DirectUploader.Shared, numParts: Int,
    wifiHolder: S3DirectUploader.NetHolder,
    file: File,
    partSize: Int,
    totalSize: Long,
    patientStallMs: Long,
    progress: (Long) -> Unit,
    uploadId: String,
    key: String,
    overallDeadlineNanos: Long,
    cellCap: Long,
    cellInPlay: Boolean,
    probeCap: Int,
) {
    val concurrencyPerInterface = uploader.config.concurrencyPerInterface
    val monitor = launch { uploader.liveMonitor(shared, numParts) }
    val workers = mutableListOf<Job>()
    // Wi-Fi workers pass true as the last argument and cellular workers pass false; with
    // concurrency 3 and a cellular holder, six workers run.
    repeat(concurrencyPerInterface) {
        workers += launch {
            uploader.worker(
                file, shared, partSize, totalSize, patientStallMs, progress,
                numParts, uploadId, key, overallDeadlineNanos, cellCap, cellInPlay,
                probeCap, wifiHolder, true,
            )
        }
    }
    val cellSnap = cellHolder
    // With a null cellular holder, only the Wi-Fi workers are started.
    if (cellSnap != null) {
        repeat(concurrencyPerInterface) {
            workers += launch {
                uploader.worker(
                    file, shared, partSize, totalSize, patientStallMs, progress,
                    numParts, uploadId, key, overallDeadlineNanos, cellCap, cellInPlay,
                    probeCap, cellSnap, false,
                )
            }
        }
    }
    // The monitor is never joined, so it is cancelled right after the last worker returns.
    workers.joinAll()
    monitor.cancel()
}
