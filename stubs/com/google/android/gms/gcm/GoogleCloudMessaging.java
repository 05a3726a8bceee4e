// Stand-in for Google Play services' GoogleCloudMessaging: GCMHelper only checks that the class
// is there before it asks InstanceID for a token.
package com.google.android.gms.gcm;

/**
 * Empty, unlike Play services' GoogleCloudMessaging, which has methods such as getInstance.
 */
public class GoogleCloudMessaging {
}
