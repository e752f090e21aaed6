/*
 * Immutable label-and-link pair whose equality, hash and string form all depend on both fields.
 */
package unnamed;

public final class PublisherCustomLink {
    public final String label;
    public final String link;

    public PublisherCustomLink(String label, String link) {
        this.label = label;
        this.link = link;
    }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof PublisherCustomLink) {
                PublisherCustomLink that = (PublisherCustomLink)other;
                // Both fields must be non-null, because equals and hashCode call methods on them.
                if (this.label.equals(that.label) && this.link.equals(that.link)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public final int hashCode() {
        // Combines the two hashes as 31 × label hash + link hash, which keeps equal objects
        // hashing equally and makes swapped label and link usually hash differently.
        return this.label.hashCode() * 31 + this.link.hashCode();
    }

    @Override
    public final String toString() {
        return new StringBuilder("PublisherCustomLink(label=").append(this.label).append(", link=").append(this.link).append(')').toString();
    }
}
