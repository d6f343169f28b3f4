/*
 * Checks that CipherUtils encrypts with AES, using the pass key's bytes as the key and returning
 * Base64 text, and that a key of the wrong length is refused.
 */
package com.daltedor.apper.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.security.InvalidKeyException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CipherUtilsTest {

    @Test
    public void encryptsWithThePassKeysBytesAsAesKey() throws Exception {
        // printf 'hello apper 한글' | openssl enc -aes-128-ecb -K 30313233343536373839616263646566 | base64
        assertEquals("Kwv7sbegCK/nhefObGHpOjCzw261+ah1h/jyX4a6QYI=", new CipherUtils("0123456789abcdef").encrypt("hello apper 한글"));
    }

    @Test
    public void aPassKeyThatIsNoAesKeyLengthIsRefused() throws Exception {
        // short is 5 bytes, not an AES key length of 16, 24 or 32, so encrypt throws
        // InvalidKeyException.
        CipherUtils cipher = new CipherUtils("short");
        assertThrows(InvalidKeyException.class, () -> cipher.encrypt("text"));
    }
}
