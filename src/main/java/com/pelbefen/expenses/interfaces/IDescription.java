/*
 * Callback that hands an edited description string to its implementer.
 */
package com.pelbefen.expenses.interfaces;

public interface IDescription {

    void updateDescription(String description);

}
