/** Stand-in for the host app's network task library (outside code; see README). */
package com.lantalio.libtask;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

/** How a task is run: CANCELABLE lets cancel() stop it, ADD_CANCELSAMET cancels a running task of the same request. */
public class Ticket {
    public enum RequestFeature {
        CANCELABLE, ADD_CANCELSAMET
    }

    final Set<RequestFeature> features = EnumSet.noneOf(RequestFeature.class);

    public Ticket() {
    }

    public Ticket(RequestFeature... features) {
        this.features.addAll(Arrays.asList(features));
    }

    boolean has(RequestFeature feature) {
        return features.contains(feature);
    }
}
