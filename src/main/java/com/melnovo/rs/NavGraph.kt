package com.melnovo.rs

/** Screens shown in the bottom navigation bar, in display order. */
val bottomNavScreens = listOf(
    Screen.OperationHub,
    Screen.Delivery,
    Screen.Home,
    Screen.Customers,
    Screen.TransferNav
)
