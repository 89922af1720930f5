/*
 * Turns key names into sort positions using a root-letter semitone table plus an optional sharp or
 * flat.
 */
package com.beltezo.presenter.remote.data

object MusicalKeys {

    const val NO_KEY = "No key"

    // Orders keys by root pitch class (C first), with each minor key right after its major;
    // unparseable or empty keys sort last.
    fun sortOrder(key: String): Int {
        val normalized = key.trim()
        if (normalized.isEmpty()) return Int.MAX_VALUE

        // Only the first character is the root, and it matches in either case.
        var semitone = semitones[normalized[0].uppercaseChar()] ?: return Int.MAX_VALUE
        var remainder = normalized.substring(1)

        when {
            remainder.startsWith("#") || remainder.startsWith("\u266F") -> {
                semitone += 1
                remainder = remainder.substring(1)
            }
            remainder.startsWith("b") || remainder.startsWith("\u266D") -> {
                semitone -= 1
                remainder = remainder.substring(1)
            }
        }

        // Adding 12 wraps flats below C: Cb gives (0 - 1 + 12) % 12 = 11, the same as B.
        val rootPitchClass = (semitone + 12) % 12
        // A lowercase m means minor unless it starts maj in any case, so Am is minor but Amaj is
        // not.
        val isMinor = remainder.trim().let { tail ->
            tail.startsWith("m") && !tail.startsWith("maj", ignoreCase = true)
        }
        // For example, F#m gives 6 * 2 + 1 = 13.
        return rootPitchClass * 2 + if (isMinor) 1 else 0
    }

    private val semitones = mapOf(
        'C' to 0,
        'D' to 2,
        'E' to 4,
        'F' to 5,
        'G' to 7,
        'A' to 9,
        'B' to 11,
    )
}
