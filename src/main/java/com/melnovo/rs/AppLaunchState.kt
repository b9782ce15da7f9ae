/*
 * Two launch states the app can take: SPLASH or MAIN.
 */
package com.melnovo.rs

enum class AppLaunchState {
    SPLASH,
    MAIN
}
