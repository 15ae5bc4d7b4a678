/*
 * Callback that delivers one Value under a string key to an implementer.
 */
package com.pelbefen.interfaces;

import com.pelbefen.entity.Value;

public interface IUpdateValue {

    public void updateData(String key, Value values);

}
