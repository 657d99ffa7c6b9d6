/*
 * Gives a single shared callback that receives the old and new paths and ignores both.
 */
package com.evdavio.wellaria

import com.wellaria.sdk.PathInfo

object NoOpPathChangeCallback : (PathInfo, PathInfo) -> Unit {
    override fun invoke(oldPath: PathInfo, newPath: PathInfo) {
        // Path changes are ignored
    }
}
