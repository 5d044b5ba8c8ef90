package com.inet.authentication.passkeys.server.authentication;

import com.inet.annotations.JsonData;

@JsonData
class PasskeyData {

    private String clientDataJSON;

    private String attestationObject;

    private PasskeyData() {}

    //@formatter:off
    /**
     * Create a new instance of {@link PasskeyData}
     * @param clientDataJSON the client data as string
     * @param attestationObject the attestation object as a string
     * @return a new immutable instance of the {@link PasskeyData}
     */
    //@formatter:on
    public static PasskeyData from(String clientDataJSON, String attestationObject) {
        PasskeyData instance = new PasskeyData();
        instance.clientDataJSON = clientDataJSON;
        instance.attestationObject = attestationObject;
        return instance;
    }

    String getClientDataJSON() {
        return clientDataJSON;
    }

    String getAttestationObject() {
        return attestationObject;
    }

}
