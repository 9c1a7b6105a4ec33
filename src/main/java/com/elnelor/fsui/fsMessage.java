/*
 * Holds a message title and its content, with no behavior.
 */
package com.elnelor.fsui;

public class fsMessage {
	String title;
	String content;
}
