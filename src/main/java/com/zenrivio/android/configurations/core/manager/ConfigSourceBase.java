/*
 * Abstract base adding nothing to ConfigSource; subclasses implement its methods themselves.
 */
package com.zenrivio.android.configurations.core.manager;

public abstract class ConfigSourceBase implements ConfigSource {
}
