/*
 * Holds one touch position, in view pixels, of a DarwView trail.
 */
package com.privavio.unity.kdmodel.ui.view;

public class MyPoint {
    public int m_x;
    public int m_y;
}
