package app.core.util;

// Package name paired with the label shown for it.
public final class AppItem {

    public final String label;
    public final String packageName;

    /**
     * The package name comes first, the reverse of the field order; swapped arguments mislabel
     * rows.
     */
    public AppItem(String packageName, String label) {
        super();
        this.label = label;
        this.packageName = packageName;
    }

}
