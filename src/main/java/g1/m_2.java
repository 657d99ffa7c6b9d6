package g1;

/** kotlin.NoWhenBranchMatchedException under the short name the decompiled files use. */
public class m_2 extends kotlin.NoWhenBranchMatchedException {

    public m_2() {
        super();
    }
}
