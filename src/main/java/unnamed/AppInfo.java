/*
 * Holds one app's display label and package name; both start as empty strings.
 */
package unnamed;

public class AppInfo {
    public String label = "";
    public String packageName = "";
}
