/*
 * Runs one of three provider registration steps for a captured ZenmeTorEngine as a Runnable. Kind
 * 0 goes to the engine's own step, 1 to EngineLocationListener, and 2 and every other value to
 * LocationModeReceiver; each step gets only the engine.
 */
package com.zenmetor.bridge;

/** Runs the ZenmeTorEngine step selected by {@code kind}. */
public final class EngineRunnable implements Runnable {
    public final int kind;
    public final ZenmeTorEngine engine;

    public EngineRunnable(ZenmeTorEngine zenmeTorEngine, int kind) {
        super();
        this.kind = kind;
        engine = zenmeTorEngine;
    }

    @Override
    public final void run() {
        // No branch catches exceptions, so a failing registration propagates out of run().
        switch (kind) {
            case 0: {
                ZenmeTorEngine.runRegisterLocationProviders(engine);
                return;
            }
            case 1: {
                EngineLocationListener.registerProviders(engine);
                return;
            }
            default: {
                LocationModeReceiver.registerProviders(engine);
            }
        }
    }
}
