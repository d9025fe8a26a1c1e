/*
 * Timezone for a lunar result; UTC is its only value.
 */
package com.lorvevan.moonphase.domain;

public enum Timezone
{
    UTC;
}
