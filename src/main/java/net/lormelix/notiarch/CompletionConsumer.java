/*
 * Adapts a Runnable to a two-argument consumer that ignores both values and runs the callback only
 * while the owning GalleryAdapter is not destroyed, so completion work stops once the gallery is
 * torn down.
 */
package net.lormelix.notiarch;

import java.util.function.BiConsumer;

public final class CompletionConsumer implements BiConsumer
{
    public final GalleryAdapter owner;
    public final Runnable callback;

    public CompletionConsumer(GalleryAdapter owner, Runnable callback)
    {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public final void accept(Object o, Object o1)
    {
        GalleryAdapter owner = this.owner;
        Runnable cb = this.callback;
        if(!owner.destroyed)
            cb.run();
    }
}
