package app.crypto;

import java.util.logging.Logger;

import u1.r_2;

import z4.c_2;
import z4.o_2;

/**
 * Singleton factory whose input and output primitive are both c_2; each handle is wrapped in a new
 * KeysetAeadWrapper.
 */
public final class KeysetAeadFactory implements o_2 {
    /**
     * Also used by KeysetAeadWrapper to log prefix-matched decryptions that fail.
     */
    public static final Logger logger = Logger.getLogger(KeysetAeadFactory.class.getName());
    public static final KeysetAeadFactory instance = new KeysetAeadFactory();

    @Override
    public final Class a() {
        return c_2.class;
    }

    @Override
    public final Class c() {
        return c_2.class;
    }

    @Override
    public final Object b(r_2 primitives) {
        return new KeysetAeadWrapper(primitives);
    }
}
