package com.inet.authentication.duopush.client.handler;

import com.inet.annotations.JsonData;

/**
 * Response of the Duo Push polling: whether the push or enrolment has completed.
 */
@JsonData
public class DuoPushPollingResponse {

    private boolean success;

    private String status;

    /**
     * Creates an empty response; the values are set with the setters.
     */
    public DuoPushPollingResponse() {
        // nothing to do
    }

    /**
     * @param success true if Duo has confirmed the push or the enrolment
     */
    public void setSuccess( boolean success ) {
        this.success = success;
    }

    /**
     * @param status the state for the client, "SUCCESS" or "WAITING"
     */
    public void setStatus( String status ) {
        this.status = status;
    }

}
