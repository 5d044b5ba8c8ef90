package com.inet.authentication.token.server.handler;

import com.inet.authentication.token.server.TokenManager;
import com.inet.authentication.token.server.data.TokenRequestData;
import com.inet.authentication.token.server.data.TokenResponseData;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Service method that generates a token for the given data.
 * 
 *
 */
public class GenerateTokenServiceMethod extends ServiceMethod<TokenRequestData, TokenResponseData> {

    public TokenResponseData invoke(HttpServletRequest request, HttpServletResponse response, TokenRequestData data) throws IOException {
        // Login source and token ID are passed on unchecked; nulls reach createTokenResponse as they are.
        return TokenManager.INSTANCE.createTokenResponse(data.getLoginSource(), data.getTokenId());
    }

    public String getMethodName() {
        // The name under which this service is called; renaming it changes that name.
        return "tokenauthentication.generate";
    }

    public short getMethodType() {
        return 1;
    }
}
