/*
 * Holds only the repository given to its constructor, in a final field, with no other state or
 * behaviour.
 */
package unnamed;

public final class ViewModelWrapper extends androidx.lifecycle.y0 {
    public final Repository repository;

    public ViewModelWrapper(Repository repository) {
        this.repository = repository;
    }
}
