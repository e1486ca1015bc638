// Stand-in for the ad service's banner sizes: only the two that the table asks for.
package com.google.ads;

public enum AdSize {
	BANNER, IAB_MRECT
}
