// Stand-in for androidx.security-crypto's MasterKeys (not served here). There is no Android Keystore
// under this host: the alias names the key that EncryptedSharedPreferences' stand-in derives.
package androidx.security.crypto;

public final class MasterKeys {
    public static final String AES256_GCM_SPEC = "AES256_GCM";

    private MasterKeys() {}

    public static String getOrCreate(String keySpec) {
        return "_androidx_security_master_key_";
    }
}
