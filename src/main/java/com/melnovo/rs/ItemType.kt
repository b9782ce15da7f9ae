/*
 * Lists the item categories, each with a label for display that can differ from its enum constant
 * name.
 */
package com.melnovo.rs

enum class ItemType(val label: String) {
    BOX("Box/Case"),
    BARREL("Barrel"),
    LUGGAGE("Luggage"),
    TOY("Toy/Bike"),
    LAPTOP("Electronics"),
    FURNITURE("Furniture"),
    CAR("Automotive"),
    APPLIANCE("Appliance"),
    MACHINE("Material"),
    TV("TV/Radio"),
    DOCUMENT("Document"),
    SMARTPHONE("Others"),
    OTHER("Other (Custom)")
}
