// Stand-in for the maker's FLAS runtime library: the evaluation context handed to struct objects.
package org.flasck.jvm;

public interface FLEvalContext {
}
