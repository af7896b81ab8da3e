// Stand-in for Google Play services' GooglePlayServicesNotAvailableException (not rebuilt): Play
// services are missing; the stand-in services are always there, so it is never thrown.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
