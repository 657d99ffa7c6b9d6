/*
 * Another file-private lambda that ignores its Double argument and performs no work.
 */
package com.wellaria.sdk

private val SegmentUploadSessionUploadRecordingArtifacts4 = { _: Double -> }
