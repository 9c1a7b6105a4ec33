/*
 * Mutable header and content pair for a message; both start null.
 */
package com.elnelor.struct;

/**
 * 提示信息
 */
public class MSG_INFO {
    public String header;
    public String content;
}
