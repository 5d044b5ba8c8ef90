package com.inet.authentication.duopush.client.handler;

import com.inet.annotations.JsonData;

/**
 * Request for initiating duopush
 */
@JsonData
public class DuoPushInitRequest {

    /**
     * Has no fields; the private constructor only lets JSON deserialization create an instance.
     */
    private DuoPushInitRequest() {
        // nothing to do
    }

}
