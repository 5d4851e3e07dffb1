/*
 * Implements NTLM as a commons-httpclient AuthScheme, with a state field that records how far the
 * handshake has got. The client passes each WWW-Authenticate value to processChallenge and then
 * calls authenticate for the next Authorization header. A bare NTLM challenge leads to a Type 1
 * message; a challenge carrying a token leads to a Type 3 answer built from the stored token and
 * the NTCredentials. isComplete turns true once the Type 3 answer is made, or once a later bare
 * challenge has marked the exchange failed.
 */
package com.ericsson.watchpoint.cms.mediaroom.util;

import java.io.IOException;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.auth.AuthChallengeParser;
import org.apache.commons.httpclient.auth.AuthScheme;
import org.apache.commons.httpclient.auth.AuthenticationException;
import org.apache.commons.httpclient.auth.InvalidCredentialsException;
import org.apache.commons.httpclient.auth.MalformedChallengeException;

/**
 * NTLM authentication scheme for commons-httpclient built on the jcifs NTLM messages: a Type 1
 * message opens the exchange, the server's Type 2 challenge is answered with a Type 3 message.
 */
public class JCIFS_NTLMScheme implements AuthScheme {

    /**
     * The states run in handshake order. Only processChallenge sets FAILED, when a bare challenge
     * comes after the exchange has begun.
     */
    private static final int UNINITIATED = 0;
    private static final int INITIATED = 1;
    private static final int TYPE1_MSG_GENERATED = 2;
    private static final int CHALLENGE_RECEIVED = 3;
    private static final int TYPE3_MSG_GENERATED = 4;
    private static final int FAILED = Integer.MAX_VALUE;

    private int state = UNINITIATED;

    private String ntlmChallenge = null;

    /**
     * Works from the state that processChallenge left. With a stored challenge it decodes the Type
     * 2 token and answers with a Type 3 message; in any other started state it opens again with a
     * Type 1 message carrying the domain and host. Either message is Base64 encoded after the
     * "NTLM " prefix.
     */
    public String authenticate(Credentials credentials, HttpMethod method) throws AuthenticationException {
        if (state == UNINITIATED) {
            throw new IllegalStateException("NTLM authentication process has not been initiated");
        }
        NTCredentials ntCredentials;
        try {
            // Only NTCredentials carry the domain and host that NTLM needs; any other kind of
            // credentials is rejected as invalid.
            ntCredentials = (NTCredentials) credentials;
        } catch (ClassCastException e) {
            throw new InvalidCredentialsException("Credentials cannot be used for NTLM authentication: "
                    + credentials.getClass().getName());
        }
        byte[] message;
        if (state == CHALLENGE_RECEIVED) {
            Type2Message type2;
            try {
                type2 = new Type2Message(Base64.decode(ntlmChallenge));
            } catch (IOException e) {
                throw new AuthenticationException("Invalid NTLM type 2 message", e);
            }
            message = new Type3Message(type2, ntCredentials.getPassword(), ntCredentials.getDomain(),
                    ntCredentials.getUserName(), ntCredentials.getHost(), Type3Message.getDefaultFlags(type2)).toByteArray();
            state = TYPE3_MSG_GENERATED;
        } else {
            message = new Type1Message(Type1Message.getDefaultFlags(), ntCredentials.getDomain(), ntCredentials.getHost())
                    .toByteArray();
            state = TYPE1_MSG_GENERATED;
        }
        return "NTLM " + Base64.encode(message);
    }

    /**
     * Without the HttpMethod this overload always fails.
     */
    public String authenticate(Credentials credentials, String method, String uri) throws AuthenticationException {
        throw new AuthenticationException("NTLM authentication needs the HTTP method");
    }

    /**
     * The id is the last challenge token: null before any challenge and empty after a bare one.
     */
    public String getID() {
        return ntlmChallenge;
    }

    public String getParameter(String name) {
        return null;
    }

    public String getRealm() {
        return null;
    }

    public String getSchemeName() {
        return "ntlm";
    }

    public boolean isComplete() {
        return state == TYPE3_MSG_GENERATED || state == FAILED;
    }

    /**
     * The handshake is tied to one connection, so the scheme reports itself as connection based.
     */
    public boolean isConnectionBased() {
        return true;
    }

    public void processChallenge(String challenge) throws MalformedChallengeException {
        if (!AuthChallengeParser.extractScheme(challenge).equalsIgnoreCase(getSchemeName())) {
            throw new MalformedChallengeException("Invalid NTLM challenge: " + challenge);
        }
        // Everything after the first space is the Base64 token; for example, "NTLM abc=" stores
        // "abc=" and moves the state to CHALLENGE_RECEIVED.
        int space = challenge.indexOf(' ');
        if (space != -1) {
            ntlmChallenge = challenge.substring(space).trim();
            state = CHALLENGE_RECEIVED;
        } else {
            ntlmChallenge = "";
            // A bare challenge starts the exchange only from UNINITIATED; from any later state it
            // marks the exchange FAILED, which isComplete counts as finished.
            state = state == UNINITIATED ? INITIATED : FAILED;
        }
    }
}
