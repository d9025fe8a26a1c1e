/*
 * Marks the time of day that a lunar result is for.
 */
package com.lorvevan.moonphase.domain;

public enum Time
{
    MID,
    NOON;
}
