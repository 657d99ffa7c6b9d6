package app.crypto;

import g5.f_2;
import g5.g_2;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;

import app.ml.ke;
import app.ml.yf;

import u1.r_2;

import z4.c_2;
import z4.m_2;

/**
 * Combines the entries of one r_2 handle: encryption always uses primitives.b, and decryption
 * tries candidate entries in turn.
 */
public final class KeysetAeadWrapper implements c_2 {
    public final r_2 keysetHandle;
    public final yf primary;
    public final yf fallback;

    public KeysetAeadWrapper(r_2 primitives) {
        this.keysetHandle = primitives;
        yf monitoring = g5.r_2.a;
        if (!((j5.a_2) primitives.d).a.isEmpty()) {
            f_2 client = (f_2) g_2.b.a.get();
            if (client == null) {
                client = g_2.c;
            }
            r_2 handle = this.keysetHandle;
            g5.r_2.e(handle);
            client.getClass();
        }
        // Both fields hold the same g5.r_2.a object.
        this.primary = monitoring;
        this.fallback = monitoring;
    }

    @Override
    public final byte[] a(byte[] plaintext, byte[] associatedData) throws GeneralSecurityException {
        yf monitoring = this.primary;
        r_2 primitives = this.keysetHandle;
        try {
            m_2 entry = ((m_2) primitives.b);
            byte[] prefix = null;
            byte[] identifier = entry.c;
            if (identifier != null) {
                // Works on a copy, never the entry's own identifier array; a null identifier
                // leaves prefix null.
                prefix = Arrays.copyOf(identifier, identifier.length);
            }
            byte[] result = ke.h(new byte[][]{prefix, ((c_2) entry.b).a(plaintext, associatedData)});
            int keyId = entry.f;
            int length = plaintext.length;
            monitoring.getClass();
            return result;
        } catch (GeneralSecurityException e) {
            monitoring.getClass();
            throw e;
        }
    }

    @Override
    public final byte[] b(byte[] ciphertext, byte[] associatedData) throws GeneralSecurityException {
        int length = ciphertext.length;
        yf monitoring = this.fallback;
        r_2 primitives = this.keysetHandle;
        // Try the keys whose prefix matches the first 5 bytes
        if (length > 5) {
            byte[] prefix = Arrays.copyOf(ciphertext, 5);
            byte[] payload = Arrays.copyOfRange(ciphertext, 5, ciphertext.length);
            for (m_2 entry : (List<m_2>) primitives.b(prefix)) {
                try {
                    byte[] result = ((c_2) entry.b).b(payload, associatedData);
                    int payloadLength = payload.length;
                    monitoring.getClass();
                    return result;
                } catch (GeneralSecurityException e) {
                    // A failure here is only logged; the next matching entry is tried, then the
                    // unprefixed pass.
                    KeysetAeadFactory.logger.info("ciphertext prefix matches a key, but cannot decrypt: " + e);
                }
            }
        }
        // Fallback pass: entries under z4.b_2.a get the whole ciphertext, prefix included, and
        // their failures are dropped silently.
        for (m_2 entry : (List<m_2>) primitives.b(z4.b_2.a)) {
            try {
                byte[] result = ((c_2) entry.b).b(ciphertext, associatedData);
                monitoring.getClass();
                return result;
            } catch (GeneralSecurityException ignored) {
            }
        }
        monitoring.getClass();
        // Reached only when every candidate failed or none matched.
        throw new GeneralSecurityException("decryption failed");
    }
}
