/*
 * Models egress pipeline states with integer codes, display labels and a health check; fromValue
 * turns a code back into a state.
 */
package com.wellaria.sdk

/**
             * State of the destination egress pipeline.
             */
            enum class EgressPipelineStatus(val value: Int) {
                /** No egress configured */
                NONE(0),
                /** Starting up */
                STARTING(1),
                /** Connected and delivering */
                CONNECTED(2),
                /** Failure */
                ERROR(3),
                /** Reconnecting after a drop */
                RECONNECTING(4);

                /**
                 * Computed on each access by matching this constant.
                 */
                val displayName: String
                    get() = when (this) {
                        NONE -> "No egress"
                        STARTING -> "Starting"
                        CONNECTED -> "Connected"
                        ERROR -> "Error"
                        RECONNECTING -> "Reconnecting"
                    }

                /**
                 * Only CONNECTED is healthy; STARTING and RECONNECTING report false.
                 */
                fun isHealthy(): Boolean = this == CONNECTED

                companion object {
                    /**
                     * Unknown codes, such as 7, fall back to NONE instead of throwing.
                     */
                    fun fromValue(value: Int): EgressPipelineStatus =
                        entries.firstOrNull { it.value == value } ?: NONE
                }
            }
