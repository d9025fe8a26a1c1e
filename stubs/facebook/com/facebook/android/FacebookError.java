/* Stand-in for the Facebook Android SDK's Graph error (see Facebook). */
package com.facebook.android;

public class FacebookError extends RuntimeException {
}
