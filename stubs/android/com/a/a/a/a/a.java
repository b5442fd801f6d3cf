/*
 * Stand-in for the icon-drawable library's icon set: the icons the app names. Nothing serves the
 * library; com.a.a.a.a_2 draws each as one plain solid shape.
 */
package com.a.a.a.a;

public enum a {
    PICTURE, MUSIC, PLAY_CIRCLE, REMOVE
}
