/*
 * File-private no-op lambda taking a single Double argument and returning Unit.
 */
package com.wellaria.sdk

private val SegmentUploadSessionUploadRecordingArtifacts3 = { _: Double -> }
