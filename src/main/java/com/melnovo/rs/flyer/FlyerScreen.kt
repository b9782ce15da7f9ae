/*
 * Names the three screens of the flyer flow: list, form and preview.
 */
package com.melnovo.rs.flyer

enum class FlyerScreen { LIST, FORM, PREVIEW }
