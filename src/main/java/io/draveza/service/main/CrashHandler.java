package io.draveza.service.main;

import io.draveza.service.main.screen.CrashInfoModel;

/**
 * Records an uncaught exception as a crash event, which also ends the session and writes it to
 * disk, then hands the exception on to the handler that was installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler previousHandler;

    public CrashHandler(Thread.UncaughtExceptionHandler previousHandler) {
        this.previousHandler = previousHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            DravezaManager manager = DravezaManager.getInstance();
            if (manager != null) {
                manager.sendMessage(9, new CrashInfoModel(throwable));
            }
        } catch (Throwable ignored) {
        }

        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
