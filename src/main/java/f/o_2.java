package f;

import androidx.appcompat.app.AppCompatActivity;

/** appcompat's AppCompatActivity under the short name the decompiled files use (the base of the app's screens). */
public class o_2 extends AppCompatActivity {
    /** The activity's fragment controller; {@code w()} is its fragment manager. */
    public final Fragments F = new Fragments();

    public final class Fragments {
        @SuppressWarnings("deprecation")
        public scan.k0_2 w() {
            return new scan.k0_2(getFragmentManager());
        }
    }
}
