/*
 * Holds fixed lists read by PrefsManager: the default and US account host names, used to build
 * URLs, and device models checked by isBlockedModel.
 */
package app.logging;

public class ServerHosts {
    public static final String[] ACCOUNT_HOSTS =
            {
                    "accounts.vendor.example",
                    "accounts2.vendor.example",
                    "accounts3.vendor.example"
            };
    /**
     * Used instead of the default list when the deployment location is "us".
     */
    public static final String[] US_ACCOUNT_HOSTS =
            {
                    "us1-accounts.vendor.example",
                    "us2-accounts.vendor.example",
                    "us3-accounts.vendor.example"
            };

    // device models matched by PrefsManager.isBlockedModel
    public static final String[] BLOCKED_MODELS =
            {
                    "Nokia 1.3",
                    "SM-A013G"
            };
}
