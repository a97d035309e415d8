/*
 * Gives the current wall-clock time in epoch milliseconds.
 */
package com.zenvibex.core.platform

fun epochMillis(): Long = System.currentTimeMillis()
