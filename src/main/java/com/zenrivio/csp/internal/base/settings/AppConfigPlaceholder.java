/*
 * Declares an empty class with no fields or methods.
 */
package com.zenrivio.csp.internal.base.settings;

public class AppConfigPlaceholder
{
}
