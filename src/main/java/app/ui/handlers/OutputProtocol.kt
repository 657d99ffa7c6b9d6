package app.ui.handlers

/** Which form a pasted URL fills: the direct destination fields, or the WellaRia server egress fields. */
enum class OutputProtocol {
    DIRECT,
    WELLARIA
}
