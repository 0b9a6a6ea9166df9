/*
 * Empty interface that declares no methods.
 */
package com.zenrivio.vsm.mss.commands;

public interface CommandCallback {
}
