/*
 * Fixed main and patch expansion-file versions, sizes and package name. getPackageName returns its
 * own literal, not the field, though both hold the same text.
 */
package app.version;

public class AppVersion {

    public final String packageName = "net.galrinia.gp.fu042001";
    public int mainVersion = 2;
    public long mainSize = 1141421224;
    public int patchVersion = 2;
    public long patchSize = 164599992;

    public long getMainSize() {
        return mainSize;
    }

    public int getMainVersion() {
        return mainVersion;
    }

    public String getPackageName() {
        return "net.galrinia.gp.fu042001";
    }

    public long getPatchSize() {
        return patchSize;
    }

    public int getPatchVersion() {
        return patchVersion;
    }

}
