package com.beltezo.presenter.remote.ui

/** A song conflict waiting for a decision. */
data class SongConflictPrompt(
    val name: String,
    val serverName: String,
    /** Why it's a conflict, worded for the user. */
    val explanation: String,
    /** The typed name is already taken. */
    val nameTaken: Boolean = false,
    /** A choice is being applied. */
    val busy: Boolean = false,
)
