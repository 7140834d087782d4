/*
 * Stand-in for the Nokia UI API's DirectUtils (not served by any registry).
 * Only the member the game calls: getDirectGraphics(Graphics).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
