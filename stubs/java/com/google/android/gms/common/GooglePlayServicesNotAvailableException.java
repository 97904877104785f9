/*
 * Stand-in for Google Play services' exception of the same name (Play services are not available
 * here): Play services are missing or unusable on the device.
 */
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {
}
