/*
 * Declares the callback that list adapters use to report taps on a row.
 */
package app.keyboard.ui;

import android.view.View;

public interface ItemClickListener {
    void onItemAction(int position, View view, String extra, boolean del);
}
