/** Stand-in for the host app's base activity (outside code; see README). */
package com.lantalio.core.basectx.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.lantalio.framework.view.AlertDialog;
import com.lantalio.tools.ViewUtils;

/**
 * Base activity. Started with {@link #EXTRA_FRAGMENT} (by startFragment), it shows that fragment
 * full screen, its arguments being the intent's extras.
 */
public class QFragmentActivity extends FragmentActivity {
    public static final String EXTRA_FRAGMENT = "qfragment.class";
    private static final String STATE_CONTAINER_ID = "qfragment.container";

    private int containerId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String fragmentName = getIntent().getStringExtra(EXTRA_FRAGMENT);
        if (fragmentName == null) {
            return;
        }
        // A recreated activity keeps its id, so the restored fragment finds its container again.
        containerId = savedInstanceState == null ? 0 : savedInstanceState.getInt(STATE_CONTAINER_ID);
        if (containerId == 0) {
            containerId = ViewUtils.generateViewId();
        }
        FrameLayout container = new FrameLayout(this);
        container.setId(containerId);
        setContentView(container);
        if (savedInstanceState == null) {
            Fragment fragment = Fragment.instantiate(this, fragmentName, getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(containerId, fragment).commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (containerId != 0) {
            outState.putInt(STATE_CONTAINER_ID, containerId);
        }
    }

    private Intent fragmentIntent(Class<? extends Fragment> clazz, Bundle args) {
        Intent intent = new Intent(this, QFragmentActivity.class);
        if (args != null) {
            intent.putExtras(args);
        }
        intent.putExtra(EXTRA_FRAGMENT, clazz.getName());
        return intent;
    }

    public void startFragment(Class<? extends Fragment> clazz, Bundle args) {
        startActivity(fragmentIntent(clazz, args));
    }

    public void startFragmentForResult(Class<? extends Fragment> clazz, Bundle args, int requestCode) {
        startActivityForResult(fragmentIntent(clazz, args), requestCode);
    }

    public void qShowAlertMessage(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public void qShowAlertMessage(int titleRes, String message) {
        qShowAlertMessage(getString(titleRes), message);
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
