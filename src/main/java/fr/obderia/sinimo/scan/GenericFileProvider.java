/*
 * Subclasses the AndroidX FileProvider without adding members, so it keeps all inherited behavior.
 */
package fr.obderia.sinimo.scan;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
