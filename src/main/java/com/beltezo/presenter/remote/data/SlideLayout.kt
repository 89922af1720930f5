/*
 * Maps integer codes to named slide positions for layout settings.
 */
package com.beltezo.presenter.remote.data

enum class SlideLayout(val id: Int) {
    None        (0),
    Top         (1),
    Bottom      (2),
    Left        (3),
    Right       (4),
    Fill        (5),
    TopLeft     (6),
    TopRight    (7),
    BottomLeft  (8),
    BottomRight (9);

    companion object {
        /**
         * Any unmatched id, such as 12 or -1, yields None.
         */
        fun from(id: Int): SlideLayout = entries.firstOrNull { it.id == id } ?: None
    }
}
