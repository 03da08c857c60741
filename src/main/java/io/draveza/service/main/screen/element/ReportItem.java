/*
 * Marker type with no methods, implemented by ScreenInfo, ObjectInfo and ViewInfo.
 */
package io.draveza.service.main.screen.element;

public interface ReportItem
{}
