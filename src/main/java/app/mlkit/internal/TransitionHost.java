/*
 * Declares, with no fields, the abstract operations a subclass must supply: building
 * TransitionValues and TransitionState from a TransitionRoot, applying two floats with a
 * LayoutInfo, swapping two states, handing a state to a Thread, and three boolean checks over
 * roots, values and states.
 */
package app.mlkit.internal;

import o4.LayoutInfo;
import app.ml.TransitionRoot;
import app.ml.TransitionState;
import app.ml.TransitionValues;

public abstract class TransitionHost {

    public TransitionHost() {
    }

    public abstract TransitionValues createTransition(TransitionRoot root);

    public abstract TransitionState createAnimator(TransitionRoot animator);

    public abstract void applyLayout(float h, float w, LayoutInfo layoutInfo);

    public abstract void swapStates(TransitionState animator, TransitionState newAnimator);

    public abstract void dispatchState(TransitionState animator, Thread thread);

    public abstract boolean canTransition(TransitionRoot root, TransitionValues keys, TransitionValues endKeys);

    public abstract boolean canMerge(TransitionRoot animator, Object expected, Object elementState);

    public abstract boolean canReverse(TransitionRoot animator, TransitionState from, TransitionState to);

    /**
     * Ignores its int argument and behaves like the no-argument constructor.
     */
    public TransitionHost(int i) {
    }
}
