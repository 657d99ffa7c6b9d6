/*
 * Orders SegmentUploadSession.Seg items by ascending index, and equal indexes compare as equal.
 */
package com.wellaria.sdk

class SegmentUploadSessionLoadQueueComparator : Comparator<SegmentUploadSession.Seg> {
    override fun compare(a: SegmentUploadSession.Seg, b: SegmentUploadSession.Seg): Int {
      return compareValues(a.index, b.index)
    }
  }
