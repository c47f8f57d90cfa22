/*
 * Checks KaServerUtils' static helpers against fixed expected strings: MD5 of text, lists and
 * bytes, the two map hashes, URL building from a map, and how server answers map to
 * KaPlatformErrorCode.
 */
package com.alvolor.sharedlibs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alvolor.sharedlibs.kaServerUtils.KaServerUtils;
import com.alvolor.sharedlibs.kaServerUtils.KaServerUtils.KaPlatformErrorCode;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class KaServerUtilsTest {
    /**
     * Puts b before a. A HashMap keeps no insertion order, so no helper can rely on how this map
     * was filled.
     */
    private static HashMap<String, String> twoKeys() {
        HashMap<String, String> map = new HashMap<>();
        map.put("b", "2");
        map.put("a", "1");
        return map;
    }

    @Test
    public void md5OfTextListAndBytes() {
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", KaServerUtils.md5(""));
        // The list of "a" and "bc" must give the same digest as the bytes of "abc", so list
        // elements are hashed as if joined with nothing between them.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", KaServerUtils.md5(new ArrayList<>(List.of("a", "bc"))));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", KaServerUtils.md5("abc".getBytes(StandardCharsets.UTF_8)));
        // Covers byte input above 0x7f, which is negative as a Java byte.
        assertEquals("60cdccd4000580a3c394b8ad6ea9b899", KaServerUtils.md5(new byte[] {(byte) 0xff, 0, (byte) 0x80}));
        assertTrue(KaServerUtils.compareMD5("900150983cd24fb0d6963f7d28e17f72", "abc"));
        assertTrue(!KaServerUtils.compareMD5("900150983cd24fb0d6963f7d28e17f72", "abd".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void hashesJoinTheValuesInKeyOrder() {
        // Both calls take the same map and differ only in the second argument, so any change in
        // how the values or that string are combined breaks these fixed digests.
        assertEquals("2856b2252e2f4e392a25c449151069a0", KaServerUtils.generateHash(twoKeys(), "a"));
        assertEquals("267a8bdaf3719756e7482e466494f419", KaServerUtils.generateHashWithPrivateKey(twoKeys(), "k"));
    }

    @Test
    public void urlCarriesEveryPairAfterOneQuestionMark() {
        String url = KaServerUtils.generateUrl(twoKeys(), "http://host/x");
        // HashMap iteration order is unspecified, so either pair order passes. The url is the
        // failure message.
        assertTrue(url, url.equals("http://host/x?a=1&b=2") || url.equals("http://host/x?b=2&a=1"));
        // An empty map still ends in the question mark.
        assertEquals("http://host/x?", KaServerUtils.generateUrl(new HashMap<>(), "http://host/x"));
        HashMap<String, String> password = new HashMap<>();
        password.put("password", "a&b=c #d");
        // The value is form-encoded: & becomes %26, = becomes %3D, space becomes + and # becomes
        // %23. That way it cannot split into extra pairs.
        assertEquals("http://host/x?password=a%26b%3Dc+%23d", KaServerUtils.generateUrl(password, "http://host/x"));
    }

    @Test
    public void errorCodesFromServerAnswers() {
        assertEquals(KaPlatformErrorCode.NoError, KaServerUtils.getErrorCode("{\"status\":\"ok\"}"));
        assertEquals(KaPlatformErrorCode.Unknown, KaServerUtils.getErrorCode(null));
        assertEquals(KaPlatformErrorCode.WrongHash, KaServerUtils.getErrorCode("{\"status\":\"Error::0000003\",\"token\":\"t\"}"));
        String[][] codes = {{"0000001", "Unknown"}, {"0000002", "InvalidInput"}, {"0000003", "WrongHash"},
                {"0000004", "InvalidAppname"}, {"0000005", "UserAlreadyExists"}, {"0000006", "UserWrongPassword"},
                {"0000011", "SaveFileDoesNotExist"}, {"0000012", "WrongPasswordForSaveFile"}, {"0000013", "UserDoesNotExist"},
                {"0000101", "GiftAlreadyClaimed"}, {"0000102", "GiftAlreadySent"}, {"9999999", "Unknown"}};
        for (String[] code : codes) {
            // Each code after Error:: maps to the constant beside it. 9999999 has no constant and
            // falls back to Unknown.
            assertEquals(code[0], KaPlatformErrorCode.valueOf(code[1]), KaServerUtils.getErrorCode("Error::" + code[0]));
        }
    }
}
