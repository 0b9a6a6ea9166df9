/*
 * Declares an empty public class with no members of its own.
 */
package com.zenrivio.cloudscan.mc20;

public class ReputationPlaceholder {
}
