package app.crypto;

import a5.h_2;

import java.security.GeneralSecurityException;

import l5.g2_2;

import z4.p_2;

public abstract class ConfigRegistrar {
    public static final int INIT_MARKER;

    static {
        INIT_MARKER = 0;
        new h_2(9);
        int configNameField = g2_2.CONFIG_NAME_FIELD_NUMBER;
        try {
            p_2.g(KeysetAeadFactory.instance);
            if (!d5.a_2.b.get()) {
                p_2.e(new h_2(9), true);
            }
        } catch (GeneralSecurityException e) {
            throw new ExceptionInInitializerError(e);
        }
    }
}
