/*
 * Tells whether a CanvasElement's content holds text or an image source.
 */
package com.melnovo.rs.letter

enum class ElementType {
    TEXT,
    IMAGE
}
