package com.evdavio.streaming

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

/**
 * Lifecycle owner with a manually driven registry, independent of any UI lifecycle.
 * Camera use cases are bound to it so they outlive individual screens.
 */
class PersistentLifecycleOwner : LifecycleOwner {
    /**
     * Starts INITIALIZED. CameraManager's start, stop and release move it between states on the
     * main thread.
     */
    val registry = LifecycleRegistry(this)
    override val lifecycle: Lifecycle get() = registry
}
