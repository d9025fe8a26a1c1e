/*
 * The ways a result can be shared: Facebook, email or SMS.
 */
package com.lorvevan.moonphase.enums;

public enum ShareOptionsType {
FACEBOOK,
EMAIL,
SMS
}
