package net.lormelix.util;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Completion callback of a CompletableFuture (whenComplete): mode 1 runs a Runnable, mode 2 passes
 * the result (null when the future failed) to a Consumer.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class TaskCallback implements BiConsumer {
    public final Object callback;
    public final byte mode;

    public TaskCallback(Object callback, byte mode) {
        this.callback = callback;
        this.mode = mode;
    }

    @Override
    public final void accept(Object result, Object error) {
        if (callback == null)
            return;
        switch (mode) {
            case 1:
                ((Runnable) callback).run();
                break;
            case 2:
                ((Consumer) callback).accept(error == null ? result : null);
                break;
        }
    }
}
