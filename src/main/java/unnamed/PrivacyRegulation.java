/*
 * Privacy regulations told apart by the consent code, each carrying a code string equal to its own
 * name.
 */
package unnamed;

public enum PrivacyRegulation {
    USP("USP"),
    GDPR("GDPR"),
    MSPA("MSPA"),
    NR("NR");
    
    public final String code;

    PrivacyRegulation(String str) {
        this.code = str;
    }
}
