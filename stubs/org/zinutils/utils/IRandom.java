// Stand-in for the maker's zinutils library: a source of random numbers that the host hands in.
package org.zinutils.utils;

public interface IRandom {
	long nextLong(long bound);
}
