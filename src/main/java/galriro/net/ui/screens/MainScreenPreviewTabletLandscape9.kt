/*
 * Holds one file-private lambda that takes no arguments.
 */
package galriro.net.ui.screens

/**
 * The empty body means any call just returns Unit with no effect.
 */
private val MainScreenPreviewTabletLandscape9 = {  }
