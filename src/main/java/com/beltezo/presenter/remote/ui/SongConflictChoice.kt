package com.beltezo.presenter.remote.ui

/** What the user chose in the song-conflict prompt. */
enum class SongConflictChoice { KeepMine, KeepPcs, Rename }
