package net.lormelix.notiarch;

/**
 * Action that TaskRunner.postSingleCallUi runs on the main thread.
 */
public interface UiAction {
    void run();
}
