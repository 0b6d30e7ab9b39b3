/*
 * Declares an empty public abstract class with no members or behavior.
 */
package com.telnoro.application;

public abstract class ReservedMarkerTwo {
}
