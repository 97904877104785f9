/*
 * Stand-in for Google Play services' exception of the same name (Play services are not available
 * here): Play services need a user action before they can be used.
 */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
