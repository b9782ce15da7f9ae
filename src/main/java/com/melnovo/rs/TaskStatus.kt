/*
 * Lists the five states a task can be in; no transitions are defined here.
 */
package com.melnovo.rs

enum class TaskStatus {
    PENDING, IN_PROGRESS, COMPLETED, APPROVED, REJECTED
}
