/*
 * Fragment whose only job is to inflate the activity-not-found layout into its container without
 * attaching it, and which keeps no state.
 */
package flipboard.gui.section;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import flipboard.activities.BaseFragment;

import res.R;

public class PlaceholderFragment extends BaseFragment {
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.activity_not_found, container, false);
  }
}
