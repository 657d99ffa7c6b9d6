package f;

import androidx.appcompat.app.AppCompatActivity;

/** appcompat's AppCompatActivity under the short name the decompiled files use (the base of the app's screens). */
public class o_2 extends AppCompatActivity {
}
