package com.brariria.app.ui

/** TRACK SORT ORDERS WITH THEIR LABELS. */
internal enum class TrackSort(val label: String) {
    /**
     * Label text matches the constant name for every entry.
     */
    TITLE("TITLE"),
    ARTIST("ARTIST"),
    BPM("BPM"),
    KEY("KEY"),
    TIME("TIME")
}
