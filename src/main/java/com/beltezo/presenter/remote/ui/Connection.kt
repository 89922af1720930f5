package com.beltezo.presenter.remote.ui

/** Connection state. */
enum class Connection { Connecting, Online, Offline }
