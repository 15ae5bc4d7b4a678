/*
 * Reports a drop as the from and to positions an item moved between.
 */
package com.pelbefen.interfaces;

public interface IDropListener {
    void onDrop(int from, int to);
}
