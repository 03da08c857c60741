package co.zalravel.ui.activity;

/**
 * Name under which the registration and invite screens reach the shared action-bar base. All of
 * its behaviour is in BaseActionBarActivity.
 */
public abstract class BaseActivity extends BaseActionBarActivity {
}
