// Stand-in for Google Play services' GooglePlayServicesRepairableException (not rebuilt): Play
// services need an update; the stand-in services never do, so it is never thrown.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
