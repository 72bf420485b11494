// Stand-in for the dynamic links library's received link: its URL, minimum app version and click time.
package dynamiclinks;

public class PendingLink {
    public final String link;
    public final int minimumAppVersion;
    public final long clickTimestamp;

    public PendingLink(String link, int minimumAppVersion, long clickTimestamp) {
        this.link = link;
        this.minimumAppVersion = minimumAppVersion;
        this.clickTimestamp = clickTimestamp;
    }
}
