/*
 * Checks that two entities come back equal after a round trip through an Android Parcel: each is
 * written, the parcel is rewound and read back through the type's CREATOR.
 */
package com.pelbefen.expenses.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.os.Parcel;

import com.pelbefen.expenses.entity.travel.Claim;

import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelizeTest {
    @Test
    public void claimSurvivesAParcel() {
        Claim claim = new Claim(42L, "Trip to Oslo", "TR1", new Date(1700000000000L), new ArrayList<>(), 1, null);
        Parcel parcel = Parcel.obtain();
        claim.writeToParcel(parcel, 0);
        // Writing leaves the position at the end of the data; without rewinding to 0,
        // createFromParcel would read nothing that was written.
        parcel.setDataPosition(0);
        Claim copy = Claim.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(claim, copy);
        // The copy must equal the original by Claim's equals, yet be a different object.
        assertNotSame(claim, copy);
    }

    @Test
    public void recordedDataWithoutStampsLeavesWhatFollowsInPlace() {
        Parcel parcel = Parcel.obtain();
        new RecordedData(12.5, (Date) null, null).writeToParcel(parcel, 0);
        // A string after the entity shows whether the reader takes exactly the bytes the writer
        // wrote, with its null fields; reading too few or too many would make readString below
        // miss "next".
        parcel.writeString("next");
        parcel.setDataPosition(0);
        RecordedData copy = RecordedData.CREATOR.createFromParcel(parcel);
        assertEquals(12.5, copy.value, 0);
        assertEquals("next", parcel.readString());
        parcel.recycle();
    }
}
