package g1;

/** Kotlin's {@code NoWhenBranchMatchedException} under its obfuscated name. */
public class m_2 extends kotlin.NoWhenBranchMatchedException {
    public m_2() {
        super();
    }
}
