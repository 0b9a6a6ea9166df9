package com.zenrivio.utils.access;

/**
 * A named resource whose writes and executions are allowed by its flags, and which runs while it
 * is registered with the {@link ProtectedResourceManager}.
 */
public abstract class ProtectedResource {
    private final String name;
    private final boolean writable;
    private final boolean executable;
    private volatile boolean enabled = true;
    private volatile boolean running = false;

    public ProtectedResource(String name, boolean writable, boolean executable) {
        this.name = name;
        this.writable = writable;
        this.executable = executable;
    }

    public String getName() {
        return name;
    }

    protected void checkWritePermission() throws IllegalAccessException {
        if (!writable) {
            throw new IllegalAccessException(name + " is not writable");
        }
    }

    protected void checkExecutePermission() throws IllegalAccessException {
        if (!executable) {
            throw new IllegalAccessException(name + " is not executable");
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            onEnabledChanged(enabled);
        }
    }

    public boolean isRunning() {
        return running;
    }

    public void onStart() {
        running = true;
    }

    public void onStop() {
        running = false;
    }

    public void onEnabledChanged(boolean enabled) {
    }
}
