// Stand-in for the Amazon purchasing SDK's request id (not served; a billing service is not
// rebuilt): a fresh unique id for each request, shown by toString.
package com.amazon.device.iap.model;

import java.util.UUID;

public final class RequestId {

    private final String id = UUID.randomUUID().toString();

    @Override
    public String toString() {
        return id;
    }
}
