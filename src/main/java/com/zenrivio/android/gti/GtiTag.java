/*
 * Empty marker interface that declares no methods for implementers.
 */
package com.zenrivio.android.gti;

public interface GtiTag {
}
