/*
 * Declares a widget type that inherits all its behavior from DeadlineWidget.
 */
package app.patchwork.radar;

public class GamesWidget extends DeadlineWidget {}
