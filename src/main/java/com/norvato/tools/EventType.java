/*
 * Holds RefreshEvent, an empty class that carries nothing beyond its type.
 */
package com.norvato.tools;

//小数据类
public class EventType {
	public static class RefreshEvent {
	}
}
