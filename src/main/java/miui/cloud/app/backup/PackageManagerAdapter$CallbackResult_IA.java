/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package miui.cloud.app.backup;

public final class PackageManagerAdapter$CallbackResult_IA {
}
