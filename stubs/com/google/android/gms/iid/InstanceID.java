// Stand-in for Google Play services' InstanceID (GCM registration): the token is computed on the
// device from the app's package, the sender id and the scope, so the same inputs give the same token.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class InstanceID {
    private final Context context;

    private InstanceID(Context context) {
        this.context = context;
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /**
     * The extras are ignored here, unlike Play services, which sends them with the registration
     * request.
     */
    public String getToken(String authorizedEntity, String scope, Bundle extras) {
        String inputs = context.getPackageName() + "/" + authorizedEntity + "/" + scope;
        return UUID.nameUUIDFromBytes(inputs.getBytes(StandardCharsets.UTF_8)).toString();
    }
}
