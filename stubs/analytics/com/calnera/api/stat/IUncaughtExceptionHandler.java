/*
 * Stand-in for the crash handler interface of the EnhancedAgent analytics SDK, which can't be had
 * here.
 */
package com.calnera.api.stat;

/**
 * Receiver of each uncaught exception that EnhancedAgent's default handler forwards.
 */
public interface IUncaughtExceptionHandler {

	void doUncaughtException(Thread thread, Throwable throwable);
}
