package com.elnelor.common;

/** Debug hook held by the client and dialogs; it has no behaviour of its own. */
public class DebugCls {
	/**
	 * The owner is not kept.
	 */
	public DebugCls(Object owner) {
	}
}
