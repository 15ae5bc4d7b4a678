/*
 * Map screen updates: distance and ferry distance labels, ferry label visibility, a layer shown by
 * id, the received snapshot file, and the title.
 */
package com.pelbefen.expenses.interfaces;

import android.net.Uri;

public interface IMapScreen {

    void updateDistanceLabel(double distance);

    void updateFerryDistanceVisibility(boolean flag);

    void updateFerryDistanceLabel(double distance);

    void showLayer(int id);

    void onSnapshotReceived(String fileName, String snapshot_file_path, Uri fileUri);

    void updateFragmentTitle();
}
