/*
 * Returns true once the uploader is cancelled or the current partNumber value appears in
 * shared.abortPart, checked under shared.lock.
 */
package com.wellaria.sdk

import kotlin.jvm.internal.Ref

internal class WorkerEtagAbortCheck(
    private val uploader: S3DirectUploader,
    private val shared: S3DirectUploader.Shared,
    private val partNumber: Ref.IntRef,
) : () -> Boolean {
    override fun invoke(): Boolean =
        uploader.cancelled || synchronized(shared.lock) { partNumber.element in shared.abortPart }
}
