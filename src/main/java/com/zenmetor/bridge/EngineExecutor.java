/*
 * Adapts ZenmeTorEngine to java.util.concurrent.Executor by passing each runnable, together with
 * the captured engine, to ZenmeTorEngine.postToMainHandler.
 */
package com.zenmetor.bridge;

import java.util.concurrent.Executor;

/** Executor that hands each runnable to the engine. */
public final class EngineExecutor implements Executor {
    public final ZenmeTorEngine engine;

    public EngineExecutor(ZenmeTorEngine engine) {
        super();
        this.engine = engine;
    }

    @Override
    public final void execute(Runnable runnable) {
        // The runnable is not run here; it only runs when postToMainHandler acts on it.
        ZenmeTorEngine.postToMainHandler(this.engine, runnable);
    }
}
