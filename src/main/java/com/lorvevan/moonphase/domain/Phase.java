/*
 * Says whether the moon is waxing or waning, with no other states.
 */
package com.lorvevan.moonphase.domain;

public enum Phase {
WAXING,
WANING;
}
