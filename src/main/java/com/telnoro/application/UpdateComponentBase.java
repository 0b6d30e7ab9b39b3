/*
 * Declares an empty public abstract class that has no members.
 */
package com.telnoro.application;

public abstract class UpdateComponentBase {}
