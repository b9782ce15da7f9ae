/*
 * Lists three access outcomes: granted, visible but disabled, or hidden.
 */
package com.melnovo.rs

enum class AccessLevel { GRANTED, VISIBLE_DISABLED, HIDDEN }
