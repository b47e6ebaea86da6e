// Stand-in for the Google Play services location API, which these machines lack: backed by
// android.location.LocationManager.
package com.google.android.gms.location;

public class LocationSettingsResponse {
}
