/*
 * Immutable holder for a single integer code.
 */
package com.mivenex.switchpro.domain

class ConsoleEvent(val code: Int)
