/*
 * Subclasses the AndroidX FileProvider unchanged, under this package's class name.
 */
package com.jalverex.sdk.plugins;

public class FileProvider extends androidx.core.content.FileProvider {
}
