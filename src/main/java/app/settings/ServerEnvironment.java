/*
 * Immutable pairing of an environment constant with its server URL, with value equality over both
 * fields. CloudSettings builds one from stored preferences and writes one back as two separate
 * keys.
 */
package app.settings;

import kotlin.jvm.internal.Intrinsics;

public final class ServerEnvironment {
    private final Environment2 environment;
    private final String url;

    public ServerEnvironment(Environment2 environment, String url) {
        Intrinsics.checkNotNullParameter(environment, "environment");
        Intrinsics.checkNotNullParameter(url, "url");
        this.environment = environment;
        this.url = url;
    }

    public final Environment2 getEnvironment() { return this.environment; }
    public final String getUrl() {return this.url;}

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof ServerEnvironment)) {
            return false;
        } else {
            ServerEnvironment that = (ServerEnvironment)other;
            // Enum constants are single instances, so a reference comparison is enough here.
            if (this.environment != that.environment) {
                return false;
            } else if (!Intrinsics.areEqual(this.url, that.url)) {
                return false;
            } else {
                return true;
            }
        }
    }

    public int hashCode()
    {
        int hashCode = this.environment.hashCode();
        // Combines the two with the usual 31 multiplier. Enum hashCode is identity-based, so the
        // result can differ between runs and is only meaningful in memory.
        hashCode = hashCode * 31 + this.url.hashCode();
        return hashCode;
    }

    public String toString()
    {
        return "ServerEnvironment(environment=" + this.environment + ", url=" + this.url + ")";
    }
}
