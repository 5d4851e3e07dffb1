/*
 * Walks JCIFS_NTLMScheme through the NTLM handshake by hand. Each header the scheme produces is
 * decoded with the jcifs message classes to check the fields it carries, and a Type 2 challenge
 * built from the Type 1 message is fed back in. The second test checks that a bare challenge after
 * the first step ends the exchange.
 */
package com.ericsson.watchpoint.cms.mediaroom.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.methods.GetMethod;
import org.junit.Test;

/**
 * The NTLM exchange of the scheme both MediaRoom dispatchers register, read back with jcifs' own
 * message classes.
 */
public class JCIFS_NTLMSchemeTest {

    @Test
    public void answersTheChallengeWithTheCredentials() throws Exception {
        JCIFS_NTLMScheme scheme = new JCIFS_NTLMScheme();
        NTCredentials credentials = new NTCredentials("alice", "secret", "WORKSTATION", "CORP");
        GetMethod method = new GetMethod("http://127.0.0.1/ossVodBranchWS/branch.asmx");

        // A bare NTLM challenge must come first, because authenticate throws while the scheme is
        // uninitiated.
        scheme.processChallenge("NTLM");
        String type1Header = scheme.authenticate(credentials, method);
        assertFalse(scheme.isComplete());
        assertTrue(type1Header.startsWith("NTLM "));
        // substring(5) drops the "NTLM " prefix before decoding.
        Type1Message type1 = new Type1Message(Base64.decode(type1Header.substring(5)));
        assertEquals("CORP", type1.getSuppliedDomain());
        assertEquals("WORKSTATION", type1.getSuppliedWorkstation());

        // The test checks only that the answer has a non-empty NT response, not its value, so any
        // eight challenge bytes serve here.
        Type2Message type2 = new Type2Message(type1, new byte[]{ 1, 2, 3, 4, 5, 6, 7, 8 }, "CORP");
        scheme.processChallenge("NTLM " + Base64.encode(type2.toByteArray()));
        Type3Message type3 = new Type3Message(Base64.decode(scheme.authenticate(credentials, method).substring(5)));
        assertTrue(scheme.isComplete());
        assertEquals("alice", type3.getUser());
        assertEquals("CORP", type3.getDomain());
        assertEquals("WORKSTATION", type3.getWorkstation());
        assertTrue(type3.getNTResponse().length > 0);
    }

    @Test
    public void aSecondChallengeWithoutTokenFails() throws Exception {
        JCIFS_NTLMScheme scheme = new JCIFS_NTLMScheme();
        scheme.processChallenge("NTLM");
        scheme.authenticate(new NTCredentials("alice", "secret", "WORKSTATION", "CORP"), new GetMethod("http://127.0.0.1/"));
        // This second bare challenge moves the scheme to FAILED, which isComplete reports as
        // complete.
        scheme.processChallenge("NTLM");
        assertTrue(scheme.isComplete());
    }
}
