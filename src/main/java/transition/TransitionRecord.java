package transition;

/** androidx.fragment's TransitionInfo under the name the decompiled files use. */
public abstract class TransitionRecord extends support.EffectRecord {
}
