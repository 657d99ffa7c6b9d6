package strictmode;

/** androidx.fragment's strict-mode Violation under the name the decompiled files use. */
public class PolicyViolation extends RuntimeException {
    public PolicyViolation(String message) {
        super(message);
    }
}
