/*
 * Mutable pair of float coordinates; both fields start at 0.0 until assigned.
 */
package com.elnelor.struct;

/**
 * 浮点坐标点
 */
public class FLOAT_POINT {
    public float y;
    public float x;
}
