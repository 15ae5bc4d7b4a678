/*
 * Callback that hands a submitted text string to an implementer.
 */
package com.pelbefen.interfaces;

public interface ISubmitText {
    public void submit(String text);
}
