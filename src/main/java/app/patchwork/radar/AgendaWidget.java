package app.patchwork.radar;

/**
 * Agenda variant of the widget. It shares `DeadlineWidget`'s rendering and click handling.
 */
public class AgendaWidget extends DeadlineWidget {}
