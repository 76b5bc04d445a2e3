/** Stand-in for the host app's base fragment (outside code; see README). */
package com.lantalio.core.basectx.fragment;

import android.support.v4.app.Fragment;

public class QFragment extends Fragment {
}
