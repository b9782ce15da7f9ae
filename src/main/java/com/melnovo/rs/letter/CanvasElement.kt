package com.melnovo.rs.letter

import java.util.UUID

/**
 * Content, position, scale and font size are vars; mutating them changes equals and hashCode.
 */
data class CanvasElement(
    val id: String = UUID.randomUUID().toString(),
    val type: ElementType,
    var content: String, // Text content or image source, depending on type
    var xOffset: Float = 50f,
    var yOffset: Float = 50f,
    var scale: Float = 1f,
    var fontSize: Int = 14
)
