package transition;

/** androidx.fragment's SpecialEffectsController.Operation under the name the decompiled files use. */
public abstract class PendingOperation {
}
