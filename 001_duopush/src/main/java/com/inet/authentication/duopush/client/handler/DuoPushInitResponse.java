package com.inet.authentication.duopush.client.handler;

import com.inet.annotations.JsonData;

/**
 * Response for initiating duopush.
 */
@JsonData
public class DuoPushInitResponse {

    /**
     * The only state of the response, set once by the public constructor and never changed here.
     */
    private String codeSnipped;

    /**
     * @param codeSnipped the code snippet for the client
     */
    public DuoPushInitResponse( String codeSnipped ) {
        this.codeSnipped = codeSnipped;
    }

    private DuoPushInitResponse() {
        // for deserialization
    }

}
