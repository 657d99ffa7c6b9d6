package com.wellaria.sdk

/**
 * Type of parity packet produced by the row/column FEC encoder.
 *
 * @property value Numeric value of the type.
 */
internal enum class FECPacketType(val value: Int) {
    /**
     * Written as the first header byte; COLUMN_PARITY is 1.
     */
    ROW_PARITY(0),
    COLUMN_PARITY(1)
}
