/*
 * Stand-in for the phone maker's (Alcatel One Touch) canvas class, which is not available.
 * The game only uses the inherited javax.microedition.lcdui.Canvas API, so this adds nothing.
 */
package com.alcatelonetouchx;

public abstract class CanvasPlus extends javax.microedition.lcdui.Canvas {
}
