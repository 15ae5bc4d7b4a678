package com.pelbefen.expenses.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelbefen.util.GeneralFunctionality;

import java.util.Comparator;

/**
 * One currency offered by the backend. Parcelable because TravelData writes it with writeValue.
 * Two currencies are equal when their currency codes are equal.
 */
public class Currency implements Parcelable {

    public static final Creator<Currency> CREATOR = new Creator<Currency>() {
        @Override
        public Currency createFromParcel(Parcel in) {
            return new Currency(in);
        }

        @Override
        public Currency[] newArray(int size) {
            return new Currency[size];
        }
    };

    public String company;
    public String currencyCode;
    public String descriptionABW;

    public Currency(String company, String currencyCode, String description) {
        this.company = company;
        this.currencyCode = currencyCode;
        this.descriptionABW = description;
    }

    /**
     * Reads the fields in the order writeToParcel writes them: company, code, description.
     */
    public Currency(Parcel in) {
        this(in.readString(), in.readString(), in.readString());
    }

    /**
     * Orders by currency code. Null items and items without a code sort last.
     */
    public static class CurrencyComparator implements Comparator<Currency> {
        @Override
        public int compare(Currency currency1, Currency currency2) {
            String code1 = currency1 != null ? currency1.currencyCode : null;
            String code2 = currency2 != null ? currency2.currencyCode : null;
            if (code1 == null || code2 == null) {
                // A missing code is equal to another missing one and sorts after any present one.
                // For example, (no code, "EUR") gives 1 and ("EUR", no code) gives -1.
                return code1 == null ? (code2 == null ? 0 : 1) : -1;
            }
            // String.compareTo is case-sensitive: "eur" sorts after "USD", because lower-case
            // letters come after upper-case ones.
            return code1.compareTo(code2);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Currency)) {
            return false;
        }
        // Company and description are ignored, so the same code from two companies counts as one
        // currency.
        return GeneralFunctionality.compareStrings(currencyCode, ((Currency) o).currencyCode);
    }

    @Override
    public int hashCode() {
        // Hashes only the code, to stay consistent with equals. A null code hashes to 0.
        return currencyCode != null ? currencyCode.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(company);
        dest.writeString(currencyCode);
        dest.writeString(descriptionABW);
    }
}
