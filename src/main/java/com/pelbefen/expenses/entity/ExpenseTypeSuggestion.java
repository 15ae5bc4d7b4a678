/*
 * Holds the result of an expense type suggestion: one suggested id, a list of predicted ids and a
 * confidence value. All three are stored exactly as given.
 */
package com.pelbefen.expenses.entity;

import java.util.List;

public class ExpenseTypeSuggestion {

    public String suggestedExpenseTypeId; // NOPMD

    public List<String> predictedExpenseTypeIds;

    public double suggestionConfidenceLevel;

    public ExpenseTypeSuggestion(String suggestedExpenseTypeId, List<String> predictedExpenseTypeIds,
                                 double suggestionConfidenceLevel) {
        this.suggestedExpenseTypeId = suggestedExpenseTypeId;
        // The list reference is kept as passed, so changes the caller makes to it afterwards show
        // up here.
        this.predictedExpenseTypeIds = predictedExpenseTypeIds;
        this.suggestionConfidenceLevel = suggestionConfidenceLevel;
    }
}
