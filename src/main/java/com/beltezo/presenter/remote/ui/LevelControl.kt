/*
 * Names the two adjustable levels, volume and zoom.
 */
package com.beltezo.presenter.remote.ui

enum class LevelControl { Volume, Zoom }
