/*
 * An abstract class that declares no members of its own; SequenceCollector builds on it.
 */
package app.sequence;

import app.mlkit.internal.c1_2;

public abstract class SequenceBase extends c1_2 {
}
